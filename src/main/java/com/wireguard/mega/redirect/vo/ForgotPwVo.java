/*
 * Holds one e-mail for a request, set after the superclass takes the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class ForgotPwVo extends Vo {
    private String email;

    public ForgotPwVo(Context context, String email) {
        super(context);
        this.email = email;
    }
}
