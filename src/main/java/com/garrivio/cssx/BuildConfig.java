package com.garrivio.cssx;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.hzgame.hundunok";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "hundun";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.4.54";

    public static final Boolean isTestServer = false;
}
