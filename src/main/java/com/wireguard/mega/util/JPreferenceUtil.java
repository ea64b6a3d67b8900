/*
 * Stores and reads values in one private SharedPreferences file. The string keys "name", "email"
 * and "ip" are mirrored in static fields on Global, so later reads of those keys can skip the
 * preference lookup. Writes go through apply, which updates memory at once and writes to disk in
 * the background. Removing a key or clearing the file also resets the matching cached fields to
 * empty, keeping the cache and the file in step.
 */
package com.wireguard.mega.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.wireguard.mega.config.Global;

public class JPreferenceUtil {
    private static final String PREFERENCE_FILE_NAME = "RedGragonVpn";

    public static void saveString(Context context, String key, String val) {
        // key must not be null, since equals is called on it. The cache is updated before the
        // write, so a following getString for these keys is answered from Global.
        if (key.equals("name")) {
            Global.cacheRouteName = val;
        } else if (key.equals("email")) {
            Global.cacheEmail = val;
        } else if (key.equals("ip")) {
            Global.cacheIP = val;
        }

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        editor.apply();
    }

    public static String getString(Context context, String key, String defVal) {
        // A cached value wins only when it is non-null and non-empty. An empty cache, as left by
        // removeKey or clearPreferences, falls through to the file, which returns defVal for a
        // missing key.
        if (key.equals("name") && Global.cacheRouteName != null && !"".equals(Global.cacheRouteName)) {
            return Global.cacheRouteName;
        } else if (key.equals("email") && Global.cacheEmail != null && !"".equals(Global.cacheEmail)) {
            return Global.cacheEmail;
        } else if (key.equals("ip") && Global.cacheIP != null && !"".equals(Global.cacheIP)) {
            return Global.cacheIP;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        return settings.getString(key, defVal);
    }

    public static void saveInt(Context context, String key, int val) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defVal) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        return settings.getInt(key, defVal);
    }

    public static void saveBoolean(Context context, String key, boolean val) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, val);
        editor.apply();
    }
    public static boolean getBoolean(Context context, String key, boolean defVal) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        return settings.getBoolean(key, defVal);
    }

    public static void removeKey(Context context, String key) {
        // Resetting to empty rather than null still makes getString bypass the cache for these
        // keys.
        if (key.equals("name")) Global.cacheRouteName = "";
        if (key.equals("email")) Global.cacheEmail = "";
        if (key.equals("ip")) Global.cacheIP = "";
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void clearPreferences(Context context) {
        // The chained assignment sets all three cached fields to the empty string.
        Global.cacheRouteName = Global.cacheEmail = Global.cacheIP = "";
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }
}
