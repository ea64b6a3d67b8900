/*
 * Request object whose toString builds a SetMikrotik query path from an email and an ip given at
 * construction.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class SetIpVo extends Vo{
    // 用户的email
    private String email;
    // 用户的ip
    private String ip;

    public SetIpVo(Context context, String email, String ip) {
        super(context);
        this.email = email;
        this.ip = ip;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * 生成带查询参数的请求路径
     * @return 请求路径
     */
    @Override
    public String toString() {
        return String.format("SetMikrotik?email=%s&ip=%s", this.email, this.ip);
    }
}
