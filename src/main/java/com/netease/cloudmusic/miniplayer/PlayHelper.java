/*
 * Wraps a remote PlayController in a process-wide singleton so callers can query and command the
 * play service without handling binder errors themselves. bindController installs or keeps the
 * controller, and getInstance returns the same object without changing it. Most queries call the
 * controller directly. When no controller is bound they log and return a fixed fallback, and on a
 * DeadObjectException they ask GlobalPlayConnectionInfoManager to rebind the service before
 * returning that fallback. Index, extra info and music info are read from that manager instead,
 * and the paused flag is cached locally until setPausedByUser replaces it.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.Intent;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.netease.cloudmusic.mini.player.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.mini.player.aidl.PlayController;
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;

import java.io.Serializable;

public class PlayHelper {

    /**
     * Shared singleton, created lazily under the class lock in bindController.
     */
    public static PlayHelper instance;
    /**
     * Binder proxy to the play service; null means not bound, and the remote wrappers check it
     * before calling.
     */
    public PlayController playController;
    public final String TAG = "PlayHelper";
    /**
     * Cached paused state; null means unknown, which makes isPlaying fetch it once from the
     * service.
     */
    public Boolean pausedByUser = null;

    /**
     * A non-null controller replaces the stored one, while null keeps whatever is stored, so
     * getInstance never drops a bound controller. The class lock makes first creation happen once
     * across threads.
     */
    public static synchronized PlayHelper bindController(PlayController playController) {
        if (instance == null) {
            instance = new PlayHelper();
        }

        if (playController != null) {
            instance.playController = playController;
        } else {
            playController = instance.playController;
        }

        return instance;
    }


    /**
     * 获得实例
     */
    public static PlayHelper getInstance() {
        // Passing null only creates the singleton if needed and leaves its controller untouched.
        return PlayHelper.bindController(null);
    }

    public int getAudioSessionId() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return 0;
        }
        // A dead remote process surfaces as DeadObjectException; only that subtype triggers a
        // rebind, and other RemoteExceptions just return the fallback.
        try {
            return playController.getAudioSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return 0;
        }
    }

    /**
     * 查询所播放的歌曲index
     */
    public int getPlayIndex() {
        // Read from the connection manager rather than the controller, so no null check or
        // RemoteException handling is needed here.
        return GlobalPlayConnectionInfoManager.getInstance().getPlayIndex();
    }

    public PlayController getPlayController() {
        return this.playController;
    }

    public int getPlayMode() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            // The same value 6 is returned when unbound and when the remote call fails.
            return 6;
        }
        try {
            return playController.getPlayMode();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return 6;
        }
    }

    /**
     * 获取歌曲播放类型
     *
     */
    public int getPlayType() {
        // Delegates straight to queryPlayType, so each call makes a fresh remote query.
        return queryPlayType();
    }

    /**
     * 主动查询当前播放类型
     */
    public int queryPlayType() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return 3;
        }
        try {
            return playController.getPlayType();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return 3;
        }
    }

    public int getPlaybackState() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return 0;
        }
        try {
            return playController.getPlaybackState();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return 0;
        }
    }

    /**
     * 设置播放状态后的回调，默认不做处理
     *
     */
    public void onPlayStateChanged(boolean isActaulyPlaying) {
    }

    public float getAudioVolume() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            // The fallback here is full volume 1.0, not 0.
            return 1.0f;
        }
        try {
            return playController.getAudioVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return 1.0f;
        }
    }

    /**
     * 查询当前播放的附加信息
     *
     */
    public PlayExtraInfo getPlayExtraInfo() {
        return GlobalPlayConnectionInfoManager.getInstance().getPlayExtraInfo();
    }

    /**
     * 查询所播放的歌曲musicInfo
     */
    public MusicInfo getMusicInfo() {
        return GlobalPlayConnectionInfoManager.getInstance().getMusicInfo();
    }

    @Deprecated
    public int getPlayingState() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return 0;
        }
        try {
            return playController.getPlayingState();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return 0;
        }
    }

    public int getDefaultState() {
        return 0;
    }

    /**
     * Only checks that a controller was stored; nothing here clears the field, so a controller
     * whose process has died still counts as connected until it is replaced.
     */
    public boolean isConnected() {
        return null != playController;
    }

    public boolean isDlnaPlaying() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return false;
        }
        try {
            return playController.isDlnaPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return false;
        }
    }

    /**
     * 判断播放服务中的播放器是否尚未初始化
     */
    public boolean isPlayerNotInit() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return false;
        } else {
            try {
                return playController.isPlayerNotInit();
            } catch (RemoteException e) {
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
                }
                return false;
            }
        }
    }

    /**
     * A null (unknown) flag reads as not paused.
     */
    public boolean isPausedByUser() {
        return pausedByUser != null ? pausedByUser : false;
    }

    /**
     * Returns true when unbound or when the call fails, while the other boolean queries here fall
     * back to false.
     */
    public boolean isPlaying() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return true;
        } else {
            try {
                // The service is asked only while the cache is null; after that the cached value
                // answers until setPausedByUser changes it. The cache stores the negation of the
                // remote result and the method returns the cache negated, so a remote true stores
                // false and returns true.
                if (pausedByUser == null) {
                    pausedByUser = !playController.isPlayingPausedByUserOrStopped();
                }
                return !pausedByUser;
            } catch (RemoteException e) {
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
                }
                return true;
            }
        }
    }

    /**
     * 返回real mPlayer is playing
     *
     * @return 真实的播放中返回true, 否则false
     */
    public boolean isRealPlaying() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return false;
        }
        try {
            return playController.isRealPlaying();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return false;
        }
    }


    /**
     * 是否完成播放后停止
     */
    public boolean isStopPlayAfterComplete() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return false;
        }
        try {
            return playController.isStopPlayAfterComplete();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return false;
        }
    }


    public void onProgressChanged(int position, int duration) {
    }


    /**
     * obj is cast to Serializable before wrapping, so it must be Serializable or null; any other
     * type throws ClassCastException, which is not caught here. Remote failures are logged and
     * dropped.
     */
    public void callWithObject(int command, int arg1, int arg2, Object obj) {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return;
        }
        try {
            playController.call(command, arg1, arg2, new PlayControllCallbackObject((Serializable) obj));
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
    }


    /**
     * Same as callWithObject, but the Intent goes through call2 unchanged, with no cast.
     */
    public void callWithIntent(int command, int arg1, int arg2, Intent intent) {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return;
        }
        try {
            playController.call2(command, arg1, arg2, intent);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
        }
    }

    /**
     * 判断播放队列状态:能否添加歌曲成为下一个播放对象
     */
    public boolean canAddMusicToNextPlay() {
        if (null == playController) {
            Log.e(TAG, "playController is null");
            return false;
        }
        try {
            return playController.canAddMusicToNextPlay();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                GlobalPlayConnectionInfoManager.getInstance().reBindPlayService();
            }
            return false;
        }
    }

    /**
     * Stores the flag and then passes that same flag to onPlayStateChanged, with null passed as
     * false; storing null makes the next isPlaying query the service again.
     */
    public void setPausedByUser(Boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
        onPlayStateChanged(pausedByUser != null ? pausedByUser : false);
    }



}
