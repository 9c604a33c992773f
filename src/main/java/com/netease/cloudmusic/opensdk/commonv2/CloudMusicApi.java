/*
 * Launchable action; AuthApi returns 1 when started and -1 on failure.
 */
package com.netease.cloudmusic.opensdk.commonv2;

import android.content.Context;

public interface CloudMusicApi {

    int execute(Context context, String appId);
}
