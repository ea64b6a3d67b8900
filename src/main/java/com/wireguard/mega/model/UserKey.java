/*
 * Holds a list of KeyData configs with an expiration and a token. update refreshes every entry's
 * config text, and the save methods write to preferences under the keys "expire" and "token".
 */
package com.wireguard.mega.model;

import android.content.Context;

import com.wireguard.mega.util.JPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class UserKey {
    private List<KeyData> userkey = new ArrayList<>();
    private long expiration;
    private String token;

    public UserKey(List<KeyData> userkey, long expiration, String token) {
        this.userkey = userkey;
        this.expiration = expiration;
        this.token = token;
    }

    public List<KeyData> getUserkey() {
        return userkey;
    }

    public void setUserkey(List<KeyData> userkey) {
        this.userkey = userkey;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Each entry's config string is built only by its own update, so this must run before those
     * strings are read; a null list throws.
     */
    public void update() {
        for (KeyData kd : this.userkey) {
            kd.update();
        }
    }

    public void saveExpiration(Context context) {
        // Divides by 1000 before the int cast, so 1700000000000 is stored as 1700000000; the cast
        // keeps only the low 32 bits once the quotient exceeds 2147483647.
        JPreferenceUtil.saveInt(context, "expire", (int) (this.expiration / 1000));
    }

    public void saveToken(Context context) {
        JPreferenceUtil.saveString(context, "token", this.token);
    }
}
