/*
 * Reads this app's own PackageInfo for its versionName and versionCode. If the package manager
 * cannot find the package, it prints the error and returns an empty name or 0.
 */
package com.wireguard.mega.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name and code from its package info.
 */
public class VersionUtil {
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
