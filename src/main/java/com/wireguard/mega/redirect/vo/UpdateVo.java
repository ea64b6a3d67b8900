/*
 * Request object for an Update call carrying an email and an integer version code; toString adds
 * the language from the superclass.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class UpdateVo extends Vo {
    private String email;
    private int versionCode;

    public UpdateVo(Context context, String email, int versionCode) {
        super(context);
        this.email = email;
        this.versionCode = versionCode;
    }

    /**
     * 生成带查询参数的请求路径
     *
     * @return 请求路径
     */
    @Override
    public String toString() {
        // The int versionCode prints in decimal through %s, so version 42 gives versionCode=42;
        // the language from getLanguage() comes last.
        return String.format("Update?email=%s&versionCode=%s&language=%s", this.email, this.versionCode,
                getLanguage());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
