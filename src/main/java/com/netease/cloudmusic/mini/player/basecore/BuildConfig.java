package com.netease.cloudmusic.mini.player.basecore;

public final class BuildConfig {
    /**
     * This constant is used to guard debugging blocks.
     */
    public static final boolean DEBUG = false;
    /**
     * The BUILD_TYPE contains the name of the current build type.
     * Examples of build types are 'debug' and 'release'.
     */
    public static final String BUILD_TYPE = "release";
    /**
     * The library's package name.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.netease.cloudmusic.mini.player.base.core";
}
