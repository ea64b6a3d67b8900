/*
 * Request object whose toString builds the relative path and query string of a disableinterface
 * call from an email and an endpoint.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class DisableIfaceVo extends Vo{
    /**
     * 受访者的email
     */
    private String email;
    /**
     * 受访者的ip端点
     */
    private String endpoint;


    public DisableIfaceVo(Context context, String email, String endpoint) {
        super(context);
        this.email = email;
        this.endpoint = endpoint;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * 生成带查询参数的请求路径
     *
     * @return 请求路径
     */
    @Override
    public String toString() {
        return String.format("disableinterface?email=%s&endpoint=%s", this.email, this.endpoint);
    }

}
