/*
 * Declares the service-side contract that player managers call into, and extends
 * Playback.Callback<MusicInfo> so the same object also receives playback callbacks. Its methods
 * group into access to the Android Service and Context, queries on the current track and play
 * state, transport commands such as play, seek and stop, messages and covers pushed to the client,
 * and scheduling of work on either the player handler or the main handler. Work scheduled through
 * one handler must be removed through the matching remove method for that handler.
 */
package com.netease.cloudmusic.mini.player.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playback.Playback;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;

import java.io.Serializable;
import java.util.List;

public interface IPlayService extends Playback.Callback<MusicInfo> {
    Service service();

    Context context();

    /**
     * Returns the manager in charge now. getMusicPlayerMananger returns the music manager
     * specifically, and both are typed as IPlayerManager.
     */
    IPlayerManager getCurrentPlayerManager();

    IPlayerManager getMusicPlayerMananger();

    long getCurrentMusicId();

    int getCurrentIndex();

    long getCurrentId();

    MusicInfo getCurrentMusic();

    int getCurrentStreamPosition();

    boolean isPlayModeOneLoop();

    /**
     * Takes the requested mode together with a play type and returns a boolean, so callers learn
     * whether the switch took effect rather than assuming it did.
     */
    public boolean switchPlayModeWithCurPlayType(int nextPlayMode, int originPlayType);
    int getPlayMode();

    float getPlaySpeed();

    int getDownloadSpeed();

    int getAudioFocus();

    // 播放音源
    public void playDataSource(IDataSource<MusicInfo> source,int playType);

    // 设置下一首资源
    void setNextDataSourceIfNeed();

    Handler getPlayerHandler();

    void onAudioPause();

    void onHint(int hint);

    /**
     * The three onHint overloads differ only in their payload: none, a long, or any Object. A long
     * argument binds to the long form, not to the boxed Object form.
     */
    public void onHint(int hint, long object);

    public void onHint(int hint, Object object);

    void onAudioFocusPlay();

    void onPrepareDataSourceHintOrError();

    void seek(int time);

    void play();

    void play(int position);

    /**
     * isUserAction is a boxed Boolean, so callers can pass null. The three-argument form adds
     * realStop.
     */
    void stop(Boolean isUserAction, int reason);

    void stop(Boolean isUserAction, int reason, boolean realStop);

    void playTarget(int target, int type);

    void playTargetBitrate(int target, int type,boolean isUser);

    void gotoPlay();

    void playOrResume();

    void unRegisterBroadCastRecieverOnPlayerHandler(BroadcastReceiver broadcastReceiver);

    /**
     * Registration is tied to the player handler, so receivers should be unregistered through
     * unRegisterBroadCastRecieverOnPlayerHandler, not through a plain Context call.
     */
    void registerBroadCastRecieverOnPlayerHandler(BroadcastReceiver broadcastReceiver, IntentFilter filter);

    void sendMusicInfoToClient(MusicInfo musicInfo, int type);

    void sendCoverToClient();

    void togglePlayerTimer(boolean isStart);

    void stopForegroundWrapper(boolean remove);

    void sendMessageToClient(int commandId, int param, int extra, Serializable obj);

    void sendEmptyMessageByPlayerHandler(int msg);

    void saveCurrentPosition(int extra);

    /**
     * Returns a raw List; element types are not enforced by the compiler, so callers cast on read.
     */
    List getRefs();

    IDataSource getPlayBackDataSource();

    void runOnPlayerHandler(Runnable runnable);

    /**
     * The delay is an int. runOnPlayerHandlerDelay and runOnMainHandlerDelay each have a matching
     * remove method, so a delayed runnable can be cancelled only through the handler it was posted
     * to.
     */
    void runOnPlayerHandlerDelay(Runnable runnable, int delay);

    void runOnMainHandler(Runnable runnable);

    void runOnMainHandlerDelay(Runnable runnable, int delay);

    void removeMainHandlerRunnable(Runnable runnable);

    void removePlayerHandlerRunnable(Runnable runnable);

    void sendMessageDelayByPlayerHandler(int msg, int time);

    boolean isActivityVisible();

    boolean isBackground();

    /**
     * The arguments follow the code, arg1, arg2 and obj layout of an android.os.Message;
     * sendMessageDelayByPlayerHandler instead takes only a code and a delay.
     */
    void sendMessageByPlayerHandler(int code, int arg1, int arg2, Object object);

    void setPlayMode(int playMode);

    long getMusicStartLogTime();

    void setPlayResource(int playType, Intent intent);
}
