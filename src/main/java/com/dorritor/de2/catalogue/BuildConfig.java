package com.dorritor.de2.catalogue;

/** Build constants, written by hand: the Maven build has no Android build-config generation. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorritor.de2.catalogue";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
