/*
 * E-mail verification request body: the address and its code, together with the base's device id
 * and language.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class ValidEmailVo extends Vo {
    private String email;
    private String code;

    public ValidEmailVo(Context context, String email, String code) {
        super(context);
        this.email = email;
        this.code = code;
    }
}
