package com.wireguard.mega.redirect.vo;

import android.content.Context;

import com.wireguard.mega.util.UdidUtil;

import java.util.Locale;

/**
 * Base of every request body: Gson sends the device id and the language with each VO.
 */
public class Vo {
    /**
     * The device id from UdidUtil, or null when it is unusable.
     */
    private String udid;
    private String language;

    public Vo(Context context) {
        // Read once when the VO is built, so every send of this object carries the same value,
        // null included.
        this.udid = UdidUtil.getUniqueIdentifier(context);
        // Only the language code, such as "en", with no country.
        this.language = Locale.getDefault().getLanguage();
    }

    /**
     * The caller's ip; only the VOs that carry one override these.
     */
    public String getIp() {
        return null;
    }

    public void setIp(String ip) {
    }

    public String getLanguage() {
        return language;
    }
}
