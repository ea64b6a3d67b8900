/*
 * Sign-in request body: the e-mail and password as given, beside the device id and language that
 * the base constructor reads from the context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class SignInVo extends Vo {
    private String email;
    private String password;

    public SignInVo(Context context, String email, String password) {
        super(context);
        this.email = email;
        this.password = password;
    }
}
