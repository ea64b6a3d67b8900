/*
 * Request object for a getlink call; toString joins the link id, the ip and the language from the
 * superclass into a query path.
 */
package com.wireguard.mega.redirect.vo;

import android.content.Context;

public class GetlinkVo extends Vo {
    /**
     * 链接的id
     */
    private String linkid = "";
    /**
     * ip地址
     */
    private String ip = "";

    public GetlinkVo(Context context) {
        super(context);
    }


    /**
     * 生成带查询参数的请求路径
     *
     * @return 请求路径
     */
    @Override
    public String toString() {
        return String.format("getlink?linkid=%s&ip=%s&language=%s", this.linkid, this.ip, getLanguage());
    }


    public String getLinkid() {
        return linkid;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

}
