/*
 * Sign-up request body holding the e-mail, password, name and uuid exactly as passed. The base
 * constructor adds the device id and language, so every instance needs a Context.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class SignUpVo extends Vo {
    private String email;
    private String password;
    private String name;
    private String uuid;

    public SignUpVo(Context context, String email, String password, String name, String uuid) {
        super(context);
        this.email = email;
        this.password = password;
        this.name = name;
        this.uuid = uuid;
    }
}
