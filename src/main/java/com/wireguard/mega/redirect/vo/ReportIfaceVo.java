/*
 * Request object for a reportinterface call, carrying an email, an ip, an endpoint and whether
 * that endpoint worked; the constructor sets all four and toString turns them into a query path.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class ReportIfaceVo extends Vo{
    /**
     * 受访者的email
     */
    private String email;
    /**
     * 受访者的ip
     */
    private String ip;
    /**
     * 上报的端点
     */
    private String endpoint;
    /**
     * 是否能访问
     */
    private boolean working;

    public ReportIfaceVo(Context context, String email, String ip, String endpoint, boolean working) {
        super(context);
        this.email = email;
        this.ip = ip;
        this.endpoint = endpoint;
        this.working = working;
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

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    /**
     * 生成带查询参数的请求路径
     *
     * @return 请求路径
     */
    @Override
    public String toString() {
        // %s renders the boolean as true or false, so a failing endpoint ends the path with
        // &working=false.
        return String.format("reportinterface?email=%s&ip=%s&endpoint=%s&working=%s", this.email, this.ip,
                this.endpoint, this.working);
    }

}
