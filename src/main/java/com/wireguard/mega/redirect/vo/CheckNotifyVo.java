/*
 * Holds an e-mail and a password for a request, set once after the superclass takes the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class CheckNotifyVo extends Vo {
    private String email;
    private String password;

    public CheckNotifyVo(Context context, String email, String password) {
        super(context);
        this.email = email;
        this.password = password;
    }
}
