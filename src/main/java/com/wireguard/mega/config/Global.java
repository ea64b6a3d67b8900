/*
 * Holds app-wide mutable state in static fields: cached email, IP and route name, build and update
 * flags, and a short activation code. randomCode makes a new four-digit code, checkActiveCode
 * compares input against it, and clean drops the code and the activated flag.
 */
package com.wireguard.mega.config;

import java.security.SecureRandom;
import java.util.Random;

public class Global {
    public static String emailAddress = "";
    public static String cacheEmail = "";
    public static String cacheIP = "";
    public static String cacheRouteName = "";

    public static boolean hasHardBuilt = false;
    public static boolean isUpdating = false;

    public static String activeCode = "";
    public static boolean activated = false;

    public static boolean hasActiveCode() {
        // An empty code means none has been generated or it was cleared.
        return !"".equals(activeCode);
    }

    public static boolean checkActiveCode(String code) {
        // code must not be null, since equals is called on it.
        return code.equals(activeCode) ? true : false;
    }

    /**
     * Only the code and activated flag are reset; the cached strings and other flags keep their
     * values.
     */
    public static void clean(){
        activeCode = "";
        activated = false;
    }

    /**
     * Builds four digits from SecureRandom, leading zeros included, so there are 10,000 possible
     * codes, for example "0427".
     */
    public static void randomCode() {
        final Random rnd = new SecureRandom();
        final StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            sb.append("0123456789".charAt(rnd.nextInt("0123456789".length())));
        }
        activeCode = sb.toString();
    }

}
