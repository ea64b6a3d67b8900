/*
 * Holds an e-mail and an endpoint string for a request, set once after the superclass takes the
 * context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class EnableIfaceVo extends Vo {
    private String email;
    private String endpoint;

    public EnableIfaceVo(Context context, String email, String endpoint) {
        super(context);
        this.email = email;
        this.endpoint = endpoint;
    }
}
