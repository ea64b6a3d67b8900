package com.wireguard.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.megaforce.reddragon";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int MIN_SDK_VERSION = 21;
    public static final int VERSION_CODE = 688;
    public static final String VERSION_NAME = "6.88";
}
