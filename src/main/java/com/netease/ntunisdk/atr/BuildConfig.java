package com.netease.ntunisdk.atr;

public final class BuildConfig {

  public static final String PACKAGE_NAME = "com.netease.ntunisdk.atr";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
