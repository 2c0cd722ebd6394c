package com.vellebex.reader;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.vellebex.reader";
    public static final int VERSION_CODE = 141;
    public static final String VERSION_NAME = "0.4.129";
    public static final String BUILD_TYPE = "release";
    public static final int READER_PORT = 4790;
    public static final boolean DEBUG = false;
}
