package com.wireguard.mega.util;

import android.util.Patterns;

/**
 * Input rules of the sign-up and login forms. Null (e.g. no usable device id) is never valid.
 */
public class CheckUtil {
    public static boolean isValidEmail(String s) {
        // The null check must come first, because matcher(null) throws.
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * At least 6 characters, so a 36-character device id passes.
     */
    public static boolean isValidPassword(String s) {
        return s != null && s.length() >= 6;
    }
}
