package com.netease.cloudmusic.minisdk;

/**
 * Build configuration values of this module.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.cloudmusic.minisdk";
  public static final String BUILD_TYPE = "release";
}
