package com.netease.cloudmusic.miniui;

/**
 * Build configuration values of this module.
 */
public final class BuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.netease.cloudmusic.miniui";
  public static final String buildType = "release";
}
