/*
 * Fixed build constants for the audio base core library: a release build with debugging off.
 */
package com.netease.cloudmusic.mini.player.audiobasecore;

public final class AudioBaseCoreBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.netease.cloudmusic.mini.player.audio.base.core";
  public static final String BUILD_TYPE = "release";
}
