/*
 * Shared strings: log tag, the target app's package name, and the broadcast action the auth answer
 * arrives on.
 */
package com.netease.cloudmusic.opensdk.commonv2;

public class Constants {
    private Constants() {
    }

    public static final String TAG = "CloudMusicOpenSdk";

    public static final String CLOUD_MUSIC_PACKAGE_NAME = "com.netease.cloudmusic";

    public static final String BROADCAST_ACTION_AUTH = "com.netease.cloudmusic.opensdk.action.AUTH";
}
