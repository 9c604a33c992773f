package com.netease.cloudmusic.core.jsbridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.netease.cloudmusic.core.jsbridge";
  public static final String BUILD_TYPE = "release";
}
