/*
 * Keeps one process-wide object that binds to the play service, sends commands to it, and caches
 * the playback state the service reports back. The service calls the AIDL callback stub, which
 * posts each event through dispatchPlayCommand onto a main-looper Handler. The handler updates the
 * cached track, index, type and AI-loading flag, pushes progress and pause state into the
 * controller from PlayHelper, then passes the message to every registered dispatcher. Outgoing
 * commands go through sendMessageToService, which reconnects instead of sending once the binding
 * is gone or the service has reported its destruction. bindPlayService, reBindPlayService and
 * unBindPlayService do nothing until connectServices has run.
 */
package com.netease.cloudmusic.mini.player.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.netease.cloudmusic.mini.common.MiniSDKContext;
import com.netease.cloudmusic.mini.player.aidl.PlayControllCallback;
import com.netease.cloudmusic.mini.player.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.mini.player.aidl.PlayController;
import com.netease.cloudmusic.mini.player.config.PlayerConfig;
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.rpc.IPlayCommandDispatcher;
import com.netease.cloudmusic.mini.player.service.PlayService;
import com.netease.cloudmusic.miniplayer.PlayHelper;
import com.netease.cloudmusic.miniplayer.ServiceConnector;

import java.util.ArrayList;
import java.util.List;

public class GlobalPlayConnectionInfoManager {
    private static final String TAG = "GlobalPlayManager";
    /**
     * Created eagerly, so the constructor reads the SDK app context to build the service Intent
     * when the class is first used; that context must be available by then.
     */
    private static final GlobalPlayConnectionInfoManager sGlobalPlayConnectionInfoManager = new GlobalPlayConnectionInfoManager();
    /**
     * Defaults to 3, the same value clearPlayState restores; a MUSIC_INFO message carrying type 3
     * also clears currentMusic.
     */
    private int playType = 3;
    private int playIndex = 0;
    private MusicInfo currentMusic;
    /**
     * checkMusicInfo reads this once and clears it before requesting MUSIC_INFO, so one flag set
     * yields one request.
     */
    private boolean needSendMusicInfo = false;
    private boolean isOpenVehiclePlayer;
    private PlayExtraInfo playExtraInfo;
    //标识第一次绑定播放服务
    private boolean mIsFirstBindPlayService = true;
    private Pair<String, String> blueDeviceNameAndAddress = null;
    /**
     * Notified after the built-in handling of each message. addDispatcher does not check for
     * duplicates, so a dispatcher added twice receives each message twice.
     */
    private List<IPlayCommandDispatcher> mDispatcher = new ArrayList<>();
    private ServiceConnector mPlayServiceConnection;
    /**
     * Runs on the next binder connection only, then is set back to null.
     */
    private OneShotServiceConnectedListener onConnectedListener = null;
    /**
     * Volatile because serviceDestoryCallback writes it on a binder thread while
     * sendMessageToService reads it from the caller's thread.
     */
    private volatile boolean mNeedReStartPlayService;
    private boolean mAILoadingShown;
    private Handler mHandler;
    /**
     * Binder-thread callbacks from the service; callback only forwards to the main-thread handler
     * so cached state is touched on one thread. Visibility is always reported as true, and beat
     * and FFT data are ignored.
     */
    private PlayControllCallback playControllCallback = new PlayControllCallback.Stub() {
        @Override
        public void callback(int what, int arg1, int arg2, PlayControllCallbackObject object) {
            // Unwraps the parcelled payload; a null object here would throw before anything is
            // queued.
            dispatchPlayCommand(what, arg1, arg2, object.obj);
        }

        @Override
        public void serviceDestoryCallback() {
            Log.d(TAG, "serviceDestoryCallback");
            // Makes the next sendMessageToService reconnect instead of calling the dead
            // controller.
            mNeedReStartPlayService = true;
        }

        @Override
        public boolean isActivityVisible() {
            return true;
        }

        @Override
        public void onAudioBeat(boolean isBeat, float db, int sessionId) {
        }

        @Override
        public void onFFTDataCapture(float[] data, int samplingRate, int sessionId) {
        }
    };

    private GlobalPlayConnectionInfoManager() {
        // Bound to the main looper, so state updates and dispatcher calls run one at a time on the
        // main thread in posting order.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case PLAY_COMMAND.RESUME:
                        // arg1 is the resume position; -1 is passed as the duration.
                        PlayHelper.bindController(null).onProgressChanged(message.arg1, -1);
                        PlayHelper.bindController(null).setPausedByUser(true);
                        break;
                    case PLAY_COMMAND.STOP:
                    case PLAY_COMMAND.PAUSE:
                        PlayHelper.bindController(null).setPausedByUser(false);
                        Log.e(TAG, "msg.ww" + message.what + " ms" + message.arg1);
                        break;
                    case PLAY_COMMAND.ERROR_CODE_PLAY:
                        PlayHelper.bindController(null).setPausedByUser(false);
                        Log.e(TAG, "msg.error" + message.what + " ms" + message.arg1);
                        // Expects obj to be an Object[] whose first element is the alert text,
                        // with arg2 passed along as the error code.
                        Object[] objs = (Object[]) message.obj;
                        String alertMessage = (String) objs[0];
                        MiniPlayerManager.INSTANCE.processSpecialError(message.arg2, alertMessage);
                        break;
                    case PLAY_COMMAND.CLEAR_PLAYLIST:
                        clearPlayState();
                        break;
                    case PLAY_COMMAND.MUSIC_SEEKBAR_CHANGE_FOR_UI:
                        PlayHelper.bindController(null).onProgressChanged(message.arg1, message.arg2);
                        break;
                    case PLAY_COMMAND.AIPALYMODE_LOADING:
                        mAILoadingShown = message.arg1 == 1;
                        break;
                    case 10:
                        Object[][] objects = (Object[][]) message.obj;
                        String[] ids = (String[]) objects[0];
                        String[] songUrls = (String[]) objects[1];
                        String[] names = (String[]) objects[2];
                        String[] artistName = (String[]) objects[6];
                        Long[] durations = (Long[]) objects[5];
                        break;
                    case PLAY_COMMAND.MUSIC_INFO:
                        // arg1 is the play index and arg2 the play type; obj is an Object[] read
                        // at PlayerConfig's fixed slots, and the unboxing casts throw if a slot is
                        // null.
                        playIndex = message.arg1;
                        playType = message.arg2;
                        Object[] musicInfo = (Object[]) message.obj;
                        Object content = musicInfo[PlayerConfig.MUSIC_INFO_INDEX_CONTENT];
                        boolean paused = (boolean) musicInfo[PlayerConfig.MUSIC_INFO_INDEX_PLAYER_STATE];
                        int curMs = (int) musicInfo[PlayerConfig.MUSIC_INFO_INDEX_POSITION];
                        boolean isPlaying = (boolean) musicInfo[PlayerConfig.MUSIC_INFO_INDEX_IS_REALLY_PLAYING];
                        int duration = (int) musicInfo[PlayerConfig.MUSIC_INFO_INDEX_DURATION];
                        PlayHelper.bindController(null).onProgressChanged(curMs, duration);
                        PlayHelper.bindController(null).setPausedByUser(paused);
                        PlayHelper.bindController(null).onPlayStateChanged(isPlaying);
                        // For example, type 3 with a MusicInfo in the content slot still leaves
                        // currentMusic null; any other type keeps the content only if it is a
                        // MusicInfo.
                        if (playType == 3) {
                            currentMusic = null;
                        } else {
                            currentMusic = content instanceof MusicInfo ? (MusicInfo) content : null;
                        }
                        Log.e(TAG, currentMusic != null ? currentMusic.toString() : "没有歌曲");
                        if (currentMusic != null) {
                            MiniPlayerManager.INSTANCE.processPlayMusicInfo(currentMusic);
                        }
                        break;
                    case PLAY_COMMAND.ON_PLAY_BACK_STATUS_CHANGED:
                        MiniPlayerManager.INSTANCE.processPlayState(message.arg1);
                        break;
                    case PLAY_COMMAND.CACHING:
                        PlayHelper.bindController(null).onPlayStateChanged(false);
                        break;
                }
                // Runs for every message, including unhandled what values, after the switch has
                // updated local state.
                for (IPlayCommandDispatcher dispatcher : mDispatcher) {
                    dispatcher.dispatchPlayCommand(MiniSDKContext.INSTANCE.getAppContext(), message.what, message.arg1, message.arg2, message.obj);
                }
            }
        };

        // Built once here; every later connect, reconnect and disconnect reuses this connector.
        mPlayServiceConnection = new ServiceConnector(
                MiniSDKContext.INSTANCE.getAppContext(),
                new Intent(MiniSDKContext.INSTANCE.getAppContext(), PlayService.class),
                "PlayService"
        ) {
            @Override
            public void onBinderReady(IBinder service) {
                Log.i(TAG, "onConnected");
                // The one-shot listener runs before the callback is registered and before the new
                // controller is handed to PlayHelper.
                if (onConnectedListener != null) {
                    onConnectedListener.onConnected();
                    onConnectedListener = null;
                }
                PlayController playService = PlayController.Stub.asInterface(service);
                try {
                    playService.setCallback(playControllCallback);
                    // A death of the service process triggers reBindPlayService. If setCallback
                    // throws, the death link is skipped because both calls share one try block.
                    service.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            Log.i(TAG, "binderDied");
                            reBindPlayService();
                        }
                    }, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Runs even when the remote calls above failed, handing the new controller to
                // PlayHelper and resetting the paused flag to null.
                PlayHelper.bindController(playService).setPausedByUser(null);
            }
        };
    }

    public static GlobalPlayConnectionInfoManager getInstance() {
        return sGlobalPlayConnectionInfoManager;
    }

    public void addDispatcher(IPlayCommandDispatcher dispatcher) {
        Log.i(TAG, "addDispatcher");
        if (dispatcher == null) {
            return;
        }
        mDispatcher.add(dispatcher);
    }

    /**
     * 绑定播放服务
     */
    public void bindPlayService() {
        // No-op until connectServices has cleared the first-bind flag.
        if (!mIsFirstBindPlayService) {
            Log.d(TAG, ">>>bindPlayService");
            mPlayServiceConnection.connect();
        }
    }

    public void checkMusicInfo() {
        if (needSendMusicInfo) {
            needSendMusicInfo = false;
            sendMessageToService(PLAY_COMMAND.MUSIC_INFO, 0, 0, null);
        }
    }

    /**
     * 尝试重新绑定服务
     */
    public void checkReBindPlayService() {
        // Same first-bind guard as bindPlayService, plus a null check on the connector.
        if (mPlayServiceConnection != null && !mIsFirstBindPlayService) {
            reBindPlayServiceIfNotRunning();
        }
    }

    public void reBindPlayServiceIfNotRunning() {
        if (!PlayService.isPlayServiceRunning()) {
            reBindPlayService();
        }
    }

    public void clearBlueDeviceNameAndAddress() {
        blueDeviceNameAndAddress = null;
    }

    /**
     * Restores the same defaults as the field initialisers and marks playback as not paused by the
     * user.
     */
    public void clearPlayState() {
        currentMusic = null;
        playIndex = 0;
        playType = 3;
        playExtraInfo = null;
        PlayHelper.bindController(null).setPausedByUser(false);
    }

    public void connectServices() {
        mPlayServiceConnection.connect();
        // The flag is cleared only after the first connect, which enables the bind, rebind and
        // unbind methods.
        mIsFirstBindPlayService = false;
    }

    public void dispatchPlayCommand(int what, int arg1, int arg2, Object obj) {
        // Safe to call from any thread: the message is queued and later handled on the main thread
        // by handleMessage.
        mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2, obj));
    }

    public Pair<String, String> getBlueDeviceNameAndAddress() {
        return blueDeviceNameAndAddress;
    }

    public String getCover() {
        String cover = getPlaySourceCover();
        if (!TextUtils.isEmpty(cover)) {
            return "";
        }
        return cover;
    }

    public String getCurResourceId() {
        return getCurMusicInfoId();
    }

    public long getCurMusicInfoFilaterMusicId() {
        // Returns 0, or "" for the id, when no track is cached.
        return currentMusic != null ? currentMusic.getFilterMusicId() : 0;
    }

    public String getCurMusicInfoId() {
        return currentMusic != null ? currentMusic.getId() : "";
    }

    public int getCurrentBitrate() {
        return currentMusic != null ? currentMusic.getCurrentBitRate() : 0;
    }

    public MusicInfo getMusicInfo() {
        return currentMusic;
    }

    public PlayExtraInfo getPlayExtraInfo() {
        return playExtraInfo;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public int getPlayType() {
        return playType;
    }

    /**
     * 是否有当前播放源
     */
    public boolean hasPlaySource() {
        return currentMusic != null;
    }

    public boolean isAILoadingShown() {
        return mAILoadingShown;
    }

    public boolean isPlayingMusic() {
        return true;
    }

    /**
     * 重新绑定播放服务
     */
    public void reBindPlayService() {
        if (!mIsFirstBindPlayService) {
            Log.d(TAG, ">>>reBindPlayService");
            mPlayServiceConnection.connect(true);
        }
    }

    public void removeDispatcher(IPlayCommandDispatcher dispatcher) {
        Log.i(TAG, "removeDispatcher");
        if (dispatcher == null) {
            return;
        }
        // List.remove drops only the first match, so a dispatcher added twice stays registered
        // once.
        if (!mDispatcher.isEmpty() && mDispatcher.contains(dispatcher)) {
            mDispatcher.remove(dispatcher);
        }
    }

    public void removePlayCommand(int playCommand) {
        // Drops queued messages with that what value that handleMessage has not yet processed.
        mHandler.removeMessages(playCommand);
    }

    public void sendMessageToService(int command, int arg1, int arg2, Object obj) {
        Log.e(TAG, "sendMessageToService:" + mPlayServiceConnection.isConnectingNow() + ","
                + mPlayServiceConnection.isBound() + "," + command + "," + mIsFirstBindPlayService + "," + mNeedReStartPlayService);
        // The command is sent if connectServices has not run yet, the connector is bound, or the
        // controller reports a connection, but only if no service destruction is pending.
        if ((mIsFirstBindPlayService || mPlayServiceConnection.isBound() || PlayHelper.bindController(null).isConnected()) && !mNeedReStartPlayService) {
            // Intent payloads use callWithIntent; any other object, including null, uses
            // callWithObject.
            if (obj instanceof Intent) {
                PlayHelper.bindController(null).callWithIntent(command, arg1, arg2, (Intent) obj);
            } else {
                PlayHelper.bindController(null).callWithObject(command, arg1, arg2, obj);
            }
        } else {
            // In this branch the command is not forwarded; the connector reconnects and the
            // destroy flag is cleared, so the next call sends normally once a connection exists.
            mPlayServiceConnection.connect(true);
            mNeedReStartPlayService = false;
        }
    }

    public void setOneShotServiceConnectedListener(OneShotServiceConnectedListener connectedListener) {
        onConnectedListener = connectedListener;
    }

    public void startService() {
        // Passes the current static volume and play mode from PlayerConfig to the service when it
        // starts.
        Bundle bundle = new Bundle();
        bundle.putFloat("player_volume", PlayerConfig.playerVolume);
        bundle.putInt("playMode", PlayerConfig.playMode);
        PlayService.startPlayService(MiniSDKContext.INSTANCE.getAppContext(), bundle);
    }

    /**
     * 解除绑定播放服务
     */
    public void unBindPlayService(boolean isForceUnBind) {
        // Same first-bind guard; the force flag goes unchanged to the connector.
        if (!mIsFirstBindPlayService) {
            Log.d(TAG, ">>>unBindPlayService");
            mPlayServiceConnection.disconnect(isForceUnBind);
        }
    }


    public String getPlaySourceCover() {
        return "";
    }
}
