package com.garberen.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garberen.player";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String SYNC_BASE_URL = "https://music-sync.example";

    public static final String UPDATE_BASE_URL = "https://music-sync.example/update/";

    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "1.44";
}
