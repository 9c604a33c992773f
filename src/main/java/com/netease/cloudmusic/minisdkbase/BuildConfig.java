package com.netease.cloudmusic.minisdkbase;

/**
 * Build configuration values of this module.
 */
public final class BuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.netease.cloudmusic.minisdkbase";
  public static final String buildType = "release";
}
