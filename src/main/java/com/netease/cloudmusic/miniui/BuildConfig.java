package com.netease.cloudmusic.miniui;

/**
 * Build configuration values of this module.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.cloudmusic.miniui";
  public static final String BUILD_TYPE = "release";
}
