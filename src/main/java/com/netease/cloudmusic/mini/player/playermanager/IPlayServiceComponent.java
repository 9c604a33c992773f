/*
 * Lifecycle hooks a play service passes to a component: create, destroy, start command, handler
 * messages and playback state changes.
 */
package com.netease.cloudmusic.mini.player.playermanager;

import android.content.Intent;
import android.os.Message;

public interface IPlayServiceComponent {
    void onCreate();

    void onDestroy();

    void onPlaybackStatusChanged(int state);

    void handleMessage(Message msg);

    void onStartCommand(Intent intent, int flag, int startId);
}
