package com.netease.cloudmusic.minisdk;

/**
 * Build configuration values of this module.
 */
public final class BuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.netease.cloudmusic.minisdk";
  public static final String buildType = "release";
}
