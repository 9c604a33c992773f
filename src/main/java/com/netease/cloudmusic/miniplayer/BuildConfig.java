package com.netease.cloudmusic.miniplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String PLAYER_PACKAGE = "com.netease.cloudmusic.miniplayer.player";
    public static final String BUILD_TYPE = "release";
}
