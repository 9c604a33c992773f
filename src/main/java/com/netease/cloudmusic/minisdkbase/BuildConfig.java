package com.netease.cloudmusic.minisdkbase;

/**
 * Build configuration values of this module.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.cloudmusic.minisdkbase";
  public static final String BUILD_TYPE = "release";
}
