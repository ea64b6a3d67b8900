/*
 * Holds one app string for a request, set after the superclass takes the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class PrivacyVo extends Vo {
    private String app;

    public PrivacyVo(Context context, String app) {
        super(context);
        this.app = app;
    }
}
