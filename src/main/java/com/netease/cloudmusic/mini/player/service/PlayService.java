/*
 * Runs the music player inside an Android service. Clients in other processes send command codes
 * through the PlayController binder, and these become Messages on a dedicated HandlerThread that
 * PlayHandler handles. PlayHandler runs transport commands itself and forwards list-editing
 * commands to the static IPlayerManager. setPlayResource creates or updates that manager from
 * intents whose song ids are resolved on a thread pool. The static sPlayback is built in onCreate
 * on the same looper; it reports state, completion, preparation and errors through the
 * Playback.Callback methods, which move onto the player thread and push results to the client
 * through clientCallback. The static helpers read these statics in the play-service process and
 * otherwise ask PlayHelper's bound controller, so onCreate must run in this process before any
 * helper that touches sPlayback.
 */
package com.netease.cloudmusic.mini.player.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool;
import com.netease.cloudmusic.mini.common.MiniSDKContext;
import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.aidl.PlayControllCallback;
import com.netease.cloudmusic.mini.player.aidl.PlayControllCallbackObject;
import com.netease.cloudmusic.mini.player.aidl.PlayController;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheFileManagerHelper;
import com.netease.cloudmusic.mini.player.callback.HttpSongUrlCallback;
import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.config.PlayerConfig;
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.mini.player.playback.IMusicPlayback;
import com.netease.cloudmusic.mini.player.playback.Playback;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.utils.AudioCommonUtils;
import com.netease.cloudmusic.miniplayer.FmPlayerList;
import com.netease.cloudmusic.miniplayer.LocalPlayback;
import com.netease.cloudmusic.miniplayer.MiniPlayerUtils;
import com.netease.cloudmusic.miniplayer.MusicDataSource;
import com.netease.cloudmusic.miniplayer.MusicPlayerManager;
import com.netease.cloudmusic.miniplayer.PlayHelper;
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider;
import com.netease.cloudmusic.minisdkbase.song.SongDataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放服务如果调用startservice，则会一直存在，如果调用bindservice，绑定者销毁的时候服务会自动销毁，如果要自己停止服务，必须停止所有与之绑定的服务，并且不再执行startService才能销毁
 */
public class PlayService extends Service implements IPlayService, Playback.Callback<MusicInfo>,
        HttpSongUrlCallback<MusicInfo> {
    public static final String TAG = "PlayService";
    public static PlayService sInstance;
    /**
     * Holds the list manager for the current play type. It is null until setPlayResource runs
     * initPlayerManager, and the RESET_PLAYER command sets it back to null, which is why most
     * callers check it first.
     */
    public static IPlayerManager sPlayerManager;
    /**
     * Created in onCreate on the player thread's looper. Static readers such as
     * getPlayerStreamPosition, getPlayStateInner and isRealPlayingInner use it without a null
     * check, so they need onCreate to have run in this process first.
     */
    public static Playback<MusicInfo> sPlayback;
    /**
     * Bound to playerThread's looper, so every command and every playback callback posted through
     * it runs one at a time on that single thread.
     */
    public PlayHandler playerHandler;
    /**
     * Records the last source that playDataSource accepted. It is assigned before the
     * player-manager null check, so it changes even when the call then returns without playing.
     */
    public IDataSource currentDataSource;
    /**
     * Set through the binder's setCallback. sendMessageToClient calls it directly, so sending
     * anything to the client needs a callback to be registered first.
     */
    public PlayControllCallback clientCallback;
    /**
     * Current play mode. Value 3 is what isPlayModeOneLoop tests; in that mode, automatic next and
     * previous switches do not notify the client, and handleSubError does nothing. RESET_PLAYER
     * sets it back to 0.
     */
    public int playMode = 0;
    /**
     * Current list type. setPlayResource overwrites it; createOrUpdatePlayerManager builds a
     * MusicPlayerManager for 2 and an FmPlayerList for 6. getPlayTypeInner falls back to 3 and
     * RESET_PLAYER restores 3.
     */
    public int playType = 3;
    public Handler mainHandler = new Handler();
    /**
     * Started in onCreate and quit in onDestroy. dispatchMessage and runOnPlayerHandler compare
     * the current thread id with this thread's id to choose between running a task inline and
     * queueing it.
     */
    public HandlerThread playerThread;

    @Override
    public MusicInfo getCurrentMusic() {
        if (sPlayerManager != null) {
            return sPlayerManager.getCurrentMusic();
        }
        return null;
    }

    /**
     * Returns the manager's current list element; sendMusicInfoToClient puts it into the content
     * slot of the info array sent to the client.
     */
    public Object getCurrentRef() {
        if (sPlayerManager == null) {
            return null;
        }
        return sPlayerManager.getCurrentRef();
    }

    @Override
    public List getRefs() {
        return null;
    }

    @Override
    public int getPlayMode() {
        if (sPlayerManager != null) {
            sPlayerManager.getPlayMode();
        }
        return playMode;
    }

    /**
     * Binder returned by onBind. Its methods run on binder threads, so the command entry points
     * route work through dispatchMessage onto the player thread instead of touching the player
     * directly.
     */
    public PlayController binder = new PlayController.Stub() {
        @Override
        public void call(int code, int arg1, int arg2, PlayControllCallbackObject obj) throws RemoteException {
            // play (1) and pause (6) are not queued twice
            if (!(code == PLAY_COMMAND.PLAY || code == PLAY_COMMAND.PAUSE) || !playerHandler.hasMessages(code)) {
                // Any other code is always dispatched. For example, two quick PLAY calls made
                // before the first is handled produce a single playOrResume. obj.obj unwraps the
                // parcelable wrapper so the raw payload becomes msg.obj.
                dispatchMessage(playerHandler.obtainMessage(code, arg1, arg2, obj.obj));
            }
        }

        @Override
        public void addRPCCallback(String name, PlayControllCallback callback) throws RemoteException {

        }

        @Override
        public void call2(int code, int arg1, int arg2, Intent intent) throws RemoteException {
            // Routes the call like call does, but with an Intent payload and without the duplicate
            // check. SET_PLAY_LIST and ADD_SONGIDS_TO_PLAYLIST read their Intent from msg.obj.
            dispatchMessage(playerHandler.obtainMessage(code, arg1, arg2, intent));
        }

        @Override
        public boolean isPlayingPausedByUserOrStopped() throws RemoteException {
            return false;
        }

        @Override
        public void setCallback(PlayControllCallback callback) throws RemoteException {
            // Only one client callback is kept, so a later registration replaces the earlier one.
            clientCallback = callback;
        }

        @Override
        public float getAudioVolume() throws RemoteException {
            // Reports full volume 1.0 when no playback has been created yet.
            if (sPlayback == null) {
                return 1.0f;
            }
            return sPlayback.getVolume();
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isPlayingMusicInfo() throws RemoteException {
            return false;
        }

        @Override
        public int getCurrentTime() throws RemoteException {
            // Reads sPlayback directly, so it needs onCreate to have built the playback.
            return getPlayerStreamPosition();
        }

        @Override
        public int getPlayMode() throws RemoteException {
            return PlayService.this.getPlayMode();
        }

        @Override
        public int getPlayingState() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlayType() throws RemoteException {
            return getPlayTypeInner();
        }

        @Override
        public boolean isDlnaPlaying() throws RemoteException {
            return false;
        }

        @Override
        public boolean isRealPlaying() throws RemoteException {
            return false;
        }

        @Override
        public boolean isVehiclePlayerManager() throws RemoteException {
            return false;
        }

        @Override
        public int getPlaybackState() throws RemoteException {
            if (sPlayback == null) {
                // Returns 7 when no playback exists; otherwise it passes through the playback's
                // own state code.
                return 7;
            } else {
                return sPlayback.getState();
            }
        }

        @Override
        public int getCurrentPlayIndex() throws RemoteException {
            return 0;
        }

        @Override
        public SimpleMusicInfo getPlayingSimpleMusic() throws RemoteException {
            // Converts the current music to its lightweight form for the client, or returns null
            // when nothing is loaded.
            SimpleMusicInfo simpleMusicInfo = null;
            MusicInfo currentMusic = PlayService.this.getCurrentMusic();
            if (currentMusic != null) {
                simpleMusicInfo = currentMusic.toSimpleMusicInfo();
            }
            return simpleMusicInfo;
        }

        @Override
        public boolean isPlayingFullTrialMusic() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingProgram(long radioId) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingListenedFullTrialMusic() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayerNotInit() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingRadio(long radioId) throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingRadioInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingProgramInfo() throws RemoteException {
            return false;
        }

        @Override
        public boolean isPlayingSportRadio() throws RemoteException {
            return false;
        }

        @Override
        public boolean isStopPlayAfterComplete() {
            return false;
        }

        @Override
        public boolean canAddMusicToNextPlay() throws RemoteException {
            return false;
        }

        @Override
        public boolean isMusicCacheComplete(long musicId) throws RemoteException {
            return false;
        }
    };


    public static void startPlayService(Context context, Bundle bundle) {
        // Starts the service rather than binding to it. The bundle travels under
        // service_start_info, where onStartCommand reads player_volume and playMode.
        Intent intent = new Intent(context, PlayService.class);
        intent.putExtra("service_start_info", bundle);
        context.startService(intent);
    }

    public static int getPlayPosition() {
        // In the play-service process it returns the local playback's stream position. In any
        // other process it returns the bound controller's default state.
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return sPlayback.getCurrentStreamPosition();
        } else {
            return PlayHelper.bindController(null).getDefaultState();
        }
    }

    public static int getPlayerStreamPosition() {
        // Has no cross-process branch, unlike getPlayPosition, so only code running in the
        // play-service process can use it.
        return sPlayback.getCurrentStreamPosition();
    }

    public static int getPlayType() {
        // Same split between processes as getPlayPosition: a local read in the service process,
        // and the bound controller elsewhere.
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return getPlayTypeInner();
        } else {
            return PlayHelper.bindController(null).getPlayType();
        }
    }

    public static int getPlayTypeInner() {
        // Logs the missing manager and falls back to 3, which is the playType field's reset value.
        if (sPlayerManager == null) {
            PlayerLog.logAbnormal(TAG, "getPlayTypeInner sPlayerManager == null");
            return 3;
        }
        return sPlayerManager.getPlayType();
    }


    public static MusicInfo getCurrentMusicStatic() {
        // In the service process it reads the manager, giving null when none exists. Elsewhere it
        // asks the bound controller for its music info.
        MusicInfo musicInfo = null;
        IPlayerManager playerManager = PlayService.sPlayerManager;
        if (AudioCommonUtils.isPlayServiceProcess()) {
            if (playerManager != null) {
                musicInfo = playerManager.getCurrentMusic();
            }
        } else {
            musicInfo = PlayHelper.bindController(null).getMusicInfo();
        }
        return musicInfo;
    }

    public static int getPlayState() {
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return getPlayStateInner();
        } else {
            return PlayHelper.bindController(null).getPlayingState();
        }
    }

    public static int getPlayStateInner() {
        // Yields 3 when the playback is really producing output. It yields 6 when the playback
        // reports playing but not real output while a music is loaded; for example, isRealPlaying
        // false, isPlaying true and a current music give 6. Every other case gives 1.
        if (sPlayback.isRealPlaying()) {
            return 3;
        } else if (getCurrentMusicStatic() != null && !PlayService.isPaused()) {
            return 6;
        }
        return 1;
    }

    public static Playback<MusicInfo> getPlayback() {
        return sPlayback;
    }

    public static boolean isPaused() {
        // A missing playback counts as paused; otherwise paused means the playback does not report
        // isPlaying.
        if (sPlayback == null) {
            return true;
        }
        return !sPlayback.isPlaying();
    }

    public static boolean isRealPlaying() {
        // Uses the local playback in the service process and the bound controller elsewhere.
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return sPlayback.isRealPlaying();
        } else {
            return PlayHelper.bindController(null).isRealPlaying();
        }
    }

    public static boolean isRealPlayingInner() {
        return sPlayback.isRealPlaying();
    }

    public static boolean isPlayServiceRunning() {
        // Looks for a process named after the package with a ':play' suffix, then for a running
        // service with this class's name and the same pid. Both must match, so this service class
        // running in another process does not count. Returns false when the process list is
        // unavailable.
        Context context = MiniSDKContext.getAppContext();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = manager.getRunningAppProcesses();
        if (appProcessList == null) {
            return false;
        }
        String playerProcName = context.getPackageName() + ":play";
        for (int i = appProcessList.size() - 1; i >= 0; i--) {
            ActivityManager.RunningAppProcessInfo appProcess = appProcessList.get(i);
            if (appProcess.processName.equals(playerProcName)) {
                // Integer.MAX_VALUE asks for every running service. The service list is fetched
                // again for each process entry whose name matches.
                List<ActivityManager.RunningServiceInfo> serviceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
                if (serviceInfoList != null) {
                    for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfoList) {
                        if (appProcess.pid == serviceInfo.pid &&
                                PlayService.class.getName().equals(serviceInfo.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static int getPlayerCurrentPosition() {
        // Both position readers below delegate to the playback without a null check and need
        // onCreate to have run in this process.
        return sPlayback.getPlayerCurrentPosition();
    }

    public static int getPlayedTimeWithSpeed(String tag) {
        return sPlayback.getPlayedTimeWithSpeed(tag);
    }


    public final void preparePlayResource(final int commandId, final Intent intent) {
        // Intents without a playType extra count as type 2. A type-6 request is ignored when type
        // 6 is already current; a type-6 request coming from another type goes straight to
        // setPlayResource because it carries no ids to resolve. Every other request resolves its
        // song ids on the thread pool first, so the lookup does not run on the player thread.
        if (getPlayType() == 6 && intent.getIntExtra("playType", 2) == 6) {
            return;
        }
        if (intent.getIntExtra("playType", 2) == 6) {
            runOnPlayerHandler(() -> setPlayResource(commandId, intent));
            return;
        }
        MiniPlayerThreadPool.submitTask(() -> {
            try {
                ArrayList<String> ids = intent.getStringArrayListExtra("music_ids");
                String from = intent.getStringExtra("song_refer");
                String extraInfo = intent.getStringExtra("song_extra_info");
                ArrayList<MusicInfo> songs = new ArrayList<>();
                if (ids != null) {
                    // Without music_ids the list stays empty and still reaches setPlayResource as
                    // content that is not null.
                    songs = SongDataSource.batchMusicInfosWithIds(ids, from, extraInfo);
                }
                intent.putExtra("content", songs);
                // Only a switch from type 6 to type 2 keeps the mode sent in the intent,
                // defaulting to the current mode. In every other case the current mode overwrites
                // whatever mode the intent carried.
                if (getPlayType() == 6 && intent.getIntExtra("playType", 2) == 2) {
                    intent.putExtra("playMode", intent.getIntExtra("playMode", getPlayMode()));
                } else {
                    intent.putExtra("playMode", getPlayMode());
                }
                String playSongId = intent.getStringExtra("play_song_id");
                // position becomes the index of the first song whose id equals play_song_id; for
                // example, ids [a, b, c] with play_song_id b give position 1. Without a match, the
                // intent's own position is used, or 0 if it has none.
                if (!TextUtils.isEmpty(playSongId)) {
                    for (int i = 0; i < songs.size(); i++) {
                        MusicInfo musicInfo = songs.get(i);
                        if (musicInfo.getId().equals(playSongId)) {
                            intent.putExtra("position", i);
                            break;
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs even after an exception, so setPlayResource sees whichever extras were written
            // before the failure.
            runOnPlayerHandler(() -> setPlayResource(commandId, intent));
        });
    }

    @Override
    public Context context() {
        return MiniSDKContext.getAppContext();
    }

    @Override
    public Service service() {
        return this;
    }

    @Override
    public void sendMessageByPlayerHandler(int code, int arg1, int arg2, Object object) {
        // Always queues the message, even on the player thread, unlike dispatchMessage, which runs
        // inline there. onCreate uses this method for its delayed start command.
        Handler handler = playerHandler;
        handler.sendMessage(handler.obtainMessage(code, arg1, arg2, object));
    }

    @Override
    public void sendEmptyMessageByPlayerHandler(int what) {

    }

    @Override
    public void sendMessageDelayByPlayerHandler(int what, int delay) {

    }

    @Override
    public void playTarget(int streamPos, int index) {
        // Plays the data source the manager returns for getDataSource(true), starting from
        // streamPos milliseconds.
        playDataSource(sPlayerManager.getDataSource(true), streamPos);
    }

    @Override
    public void onPositionChanged(long currentStreamPosition) {
        // Narrows the position to int and sends it to the client with the music's duration and id.
        // Positions are dropped when no music is current.
        int currentDuration = (int) currentStreamPosition;
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo == null) {
            return;
        }
        int duration = musicInfo.getDuration();
        sendMessageToClient(PLAY_COMMAND.PLAY_POSITION_CHANGED, currentDuration, duration, musicInfo.getId());
    }

    public final void playNext() {
        // Automatic advance: with byUser false the canSwitchByUser check is skipped, and the
        // client is told NEXT unless playMode is 3.
        playNextInternal(true, false, null);
    }

    public final void sendDelayedMessageToClient(int position, int delay, boolean playIfReady) {
        // Reuses the boolean channel: position goes in arg1, delay in arg2, and playIfReady is the
        // payload.
        sendBooleanToClient(PLAY_COMMAND.MUSIC_SEEKBAR_CHANGE, position, delay, playIfReady);
    }

    public final void sendBooleanToClient(int commandId, int param, int extra, boolean flag) {
        sendMessageToClient(commandId, param, extra, flag);
    }

    public final void sendErrorMessage(int code, int subCode, String msg) {
        // Sends errors through dispatchMessage, so ERROR_CODE_PLAY is handled on the player thread
        // whichever thread reported it. playDataSource removes still-queued errors when a new
        // source starts.
        dispatchMessage(playerHandler.obtainMessage(PLAY_COMMAND.ERROR_CODE_PLAY, code, subCode, msg));
    }

    public static int getPlayIndex() {
        // Returns 0 when no manager exists.
        return sPlayerManager == null ? 0 : sPlayerManager.getCurrentIndex();
    }

    public final void initAudioCache() {
        // Creates the audio file cache manager with the configured directory name and size limit;
        // onCreate calls it as its last step.
        String cacheName = GlobalConfigsProvider.sdkConfig.getCacheDirName();
        long cacheSize = GlobalConfigsProvider.sdkConfig.getCacheMaxSize();
        Log.e(TAG, cacheName + "  " + cacheSize);
        NMCacheFileManagerHelper.INSTANCE.getAudioFileManager(cacheName, cacheSize);

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("PlayServiceDebug", "onBind");
        return binder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("PlayServiceDebug", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The platform may deliver a null intent here, and in that case nothing is applied. Start
        // info sets the playback volume, defaulting to 1.0, and the play mode, defaulting to 1.
        // sPlayback already exists because onCreate always runs before the first onStartCommand.
        if (intent != null) {
            Bundle startInfo = intent.getBundleExtra("service_start_info");
            if (startInfo != null) {
                float volume = startInfo.getFloat("player_volume", 1.0f);
                sPlayback.setVolume(volume);
                setPlayMode(startInfo.getInt("playMode", 1));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // Order matters here: the thread must be started before its looper is handed to
        // LocalPlayback and PlayHandler, and the playback's callback is set before any playback
        // event can arrive.
        super.onCreate();
        Log.i("PlayServiceDebug", "xxxx onCreate");
        sInstance = this;
        AudioCommonUtils.myPid = android.os.Process.myPid();
        playerThread = new HandlerThread("PlayerHandlerThread");
        playerThread.start();
        sPlayback = new LocalPlayback<>(this, playerThread.getLooper());
        sPlayback.setState(0);
        sPlayback.setCallback(this);
        playerHandler = new PlayHandler(playerThread.getLooper());
        // The delayed task only queues the command. When it arrives 2000 ms later, PlayHandler
        // routes it through its switch like any other code.
        playerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessageByPlayerHandler(PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW, 0, 0, null);
            }
        }, 2000);

        initAudioCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released on its own thread, after the commands queued before, and that
        // thread then ends; a new onCreate starts both again.
        final Playback<MusicInfo> playback = sPlayback;
        // A local copy of sPlayback is captured, so the posted stop acts on the playback that
        // existed at destroy time. quitSafely still runs messages that are already due, including
        // this stop, but drops delayed ones.
        playerHandler.post(() -> playback.stop(false, true));
        playerThread.quitSafely();
    }

    public final void pausePlayback() {
        // Pauses directly, with no manager involvement; the PAUSE sent to the client comes later
        // from onPlaybackStatusChanged.
        sPlayback.pause();
    }

    public final void playPrev() {
        // Automatic previous: response true and byUser false, so the client is told PREV unless
        // playMode is 3.
        playPrevInternal(true, false, null);
    }

    public final void stopPlayback() {
        // A client STOP counts as a user action with reason -1. It goes through stop, then
        // stopInternal with realStop true, so the manager's onMusicEnd runs before the playback
        // stops.
        stop(Boolean.TRUE, -1);
    }

    public void dispatchMessage(Message msg) {
        // On the player thread the message is handled at once, outside the queue, so it runs
        // before anything already queued. Elsewhere it is queued only while the thread is alive,
        // so commands arriving after onDestroy are dropped silently.
        if (Thread.currentThread().getId() == playerThread.getId()) {
            playerHandler.handleMessage(msg);
        } else {
            if (playerThread.isAlive()) {
                playerHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void stop(Boolean isUserAction, int reason) {
        // Defaults realStop to true, so the manager hears about the end of the music.
        stop(isUserAction, reason, true);
    }

    @Override
    public void stop(Boolean isUserAction, int reason, boolean realStop) {
        // Always passes needAudioFocus false to the playback stop.
        stopInternal(isUserAction, reason, realStop, false);
    }

    public void stopInternal(Boolean isUserAction, int reason, boolean realStop, boolean needAudioFocus) {
        // With realStop false the playback stops without the manager's onMusicEnd. The
        // ERROR_CODE_PLAY path passes a null isUserAction here. The playback's stop runs in every
        // case.
        if (realStop && sPlayerManager != null) {
            sPlayerManager.onMusicEnd(isUserAction, reason, null);
        }
        sPlayback.stop(true, needAudioFocus);
    }

    public final void playNextInternal(boolean response, boolean byUser, MusicEndConfig musicEndConfig) {
        // Requests made by the user are refused when the manager forbids switching by user. The
        // client is told NEXT when response is set, except for an automatic advance in playMode 3.
        // For example, playNext in mode 3 sends nothing but still plays whatever goNextDataSource
        // returns.
        PlayerLog.logProcedure(TAG, ">>>next:" + response + "," + byUser);
        IPlayerManager playerManager = PlayService.sPlayerManager;
        if (playerManager == null) {
            return;
        }
        if (byUser && !playerManager.canSwitchByUser()) {
            return;
        }
        PlayerLog.logProcedure(TAG, ">>>>next2");
        if (response && (playMode != 3 || byUser)) {
            sendMessageToClient(PLAY_COMMAND.NEXT, 0, 0, null);
        }

        playDataSourceInternal(playerManager.goNextDataSource(byUser, musicEndConfig));
    }

    public final void playPrevInternal(boolean response, boolean byUser, MusicEndConfig musicEndConfig) {
        // Same client-notification rule as playNextInternal, but there is no canSwitchByUser check
        // here.
        PlayerLog.logProcedure(TAG, ">>>prev:" + response + "," + byUser);
        IPlayerManager playerManager = PlayService.sPlayerManager;
        if (playerManager == null) {
            return;
        }
        if (response && (playMode != 3 || byUser)) {
            sendMessageToClient(PLAY_COMMAND.PREV, 0, 0, null);
        }

        playDataSourceInternal(playerManager.goPrevDataSource(byUser, musicEndConfig));
    }

    @Override
    public void setNextDataSourceIfNeed() {

    }

    public final void playDataSourceInternal(IDataSource<MusicInfo> dataSource) {
        // Starts the new source at position 0.
        playDataSource(dataSource, 0);
    }

    @Override
    public void play() {
        play(0);
    }

    @Override
    public void play(int position) {
        if (sPlayerManager == null) {
            return;
        }
        IDataSource<MusicInfo> dataSource = sPlayerManager.getDataSource(true);
        playDataSource(dataSource, position);
    }

    @Override
    public void playOrResume() {
        // A pausing playback is resumed in place. Otherwise the current source is played again
        // from getPlayPosition, which in this process is the playback's stream position.
        if (sPlayback.isPausing()) {
            sPlayback.resume();
            PlayerLog.logStage(TAG, "resume");
        } else {
            PlayerLog.logStage(TAG, "play");
            play(getPlayPosition());
        }
    }


    @Override
    public void onBlock(int type, int what, int count) {

    }


    @Override
    public void playDataSource(IDataSource<MusicInfo> dataSource, int msec) {
        // Sources without music metadata or outer data are ignored before any state changes.
        if (dataSource == null || dataSource.getBizMusicMeta() == null || dataSource.getBizMusicMeta().getOuterData() == null) {
            return;
        }
        currentDataSource = dataSource;
        MusicInfo musicInfo = dataSource.getBizMusicMeta().getOuterData();
        IPlayerManager playerManager = sPlayerManager;
        if (playerManager == null) {
            return;
        }
        PlayerLog.logProcedure(TAG, ">>>>playDataSource:" + dataSource.getBizMusicMeta().getMusicName() + ";hash: " + dataSource.hashCode());
        // The start position is set before play, so the new source begins at msec.
        sPlayback.setCurrentStreamPosition(msec);
        if (dataSource instanceof MusicDataSource) {
            // Only a MusicDataSource receives the manager's upcoming music and this service as its
            // song-url callback; other source kinds are played as they are.
            MusicInfo nextMusicMeta = null;
            if (playerManager.getNextMusic() != null) {
                nextMusicMeta = playerManager.getNextMusic();
            }
            MusicDataSource musicDataSource = ((MusicDataSource) dataSource);
            musicDataSource.setNextMusicMeta(nextMusicMeta);
            musicDataSource.setCallBack(this);
        }
        // Removes queued ERROR_CODE_PLAY messages so that an error reported for the earlier source
        // cannot stop the new one; the error handler would call stop.
        playerHandler.removeMessages(PLAY_COMMAND.ERROR_CODE_PLAY);
        // Supplies empty strings for album and singer queries, false for the audition check, and
        // does nothing for the XiaoIce hook.
        Playback.BizProvider<MusicInfo> bizProvider = new Playback.BizProvider<MusicInfo>() {
            @Override
            public String getAlbumImage() {
                return "";
            }

            @Override
            public String getAlbumName() {
                return "";
            }

            @Override
            public String getSingerName() {
                return "";
            }

            @Override
            public void sendXiaoIceMusicInfoToClient(MusicInfo musicInfo, int currentStreamPosition, String xiaoice_cardId, String xiaoice_threadId, int roomId) {

            }

            @Override
            public boolean isCurrentMusicPlayingAudition() {
                return false;
            }
        };
        sPlayback.play(dataSource, bizProvider);
        sendMessageToClient(PLAY_COMMAND.SONG_CHANGED, 0, 0, musicInfo);// 通知dataSource的改变
        // The order is: the playback starts, the client is told SONG_CHANGED, and then the
        // manager's onMusicStart runs.
        playerManager.onMusicStart();
    }

    @Override
    public void playTargetBitrate(int toBitrate, int streamPos, boolean premium) {

    }

    @Override
    public void stopForegroundWrapper(boolean removeNotification) {

    }

    public final void logMessage(String msg) {
        Log.i(TAG, msg);
    }

    @Override
    public void seek(int msec) {
        sPlayback.seekTo(msec);
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo != null) {
            sendBooleanToClient(PLAY_COMMAND.MUSIC_SEEKBAR_CHANGE_FOR_UI, msec, musicInfo.getDuration(), !isPaused());

        }
    }

    @Override
    public void onTrackChanged(long id) {

    }

    @Override
    public void networkExceptionHappened(long musicId, long currentPos, int errorType) {

    }

    @Override
    public void updateDownloadPercent(final long position, String checksum, int percent, long totalSize) {
        MusicInfo musicInfo = getCurrentMusic();
        if (musicInfo == null) {
            return;
        }
        sendMessageToClient(PLAY_COMMAND.MUSIC_DOWNLOAD_PROGRESS, 0, 0, new Object[]{totalSize, musicInfo.getCurrentfilesize(), musicInfo.getId()});
    }

    public static int getPlayedTime(String tag) {
        // Delegates to the playback without a null check, like the other static timing readers.
        return sPlayback.getPlayedTime(tag);
    }

    @Override
    public boolean isActivityVisible() {
        return false;
    }

    @Override
    public void registerBroadCastRecieverOnPlayerHandler(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {

    }

    @Override
    public void unRegisterBroadCastRecieverOnPlayerHandler(BroadcastReceiver broadcastReceiver) {

    }

    @Override
    public void togglePlayerTimer(boolean setOrUpdate) {

    }

    @Override
    public void sendMessageToClient(int commandId, int param, int extra, Serializable obj) {
        try {
            clientCallback.callback(commandId, param, extra,
                    new PlayControllCallbackObject(obj)
            );
        } catch (RemoteException e) {
            PlayerLog.logAbnormal(TAG, "sendMessageToClient 主进程不存活，playControllCallback.callback");
            e.printStackTrace();
        }
    }

    @Override
    public void sendCoverToClient() {

    }

    @Override
    public void saveCurrentPosition(int pos) {

    }

    @Override
    public void onError(int code, String msg) {
        sendErrorMessage(code, 0, msg);
    }

    /**
     * 播放错误的回调
     *
     * @param playerListType
     * @param subType
     * @param what
     * @param extra
     */
    @Override
    public void onError(final int playerListType, final int subType, final int what, final String extra, Object... objs) {
        // The list type becomes the error code, and extra becomes the message text that later
        // reaches handleSubError as a music id.
        sendErrorMessage(playerListType, subType, extra);
    }

    @Override
    public void onSongUrlInfoError(long extra, int what) {

    }

    @Override
    public float getPlaySpeed() {
        return 1.0f;
    }

    @Override
    public void onHint(int key) {

    }

    @Override
    public void onHint(int key, Object data) {

    }

    @Override
    public void onBizCallback(String bizId, int what, Object... data) {

    }

    @Override
    public void onHint(int event, long extra) {

    }

    @Override
    public void onMetadataChanged(BizMusicMeta<MusicInfo> metaData) {
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                MusicInfo musicInfo = metaData.getOuterData();
                int currentStreamPosition = sPlayback.getCurrentStreamPosition();
                sendMusicInfoToClient(musicInfo, currentStreamPosition);
            }
        });
    }

    @Override
    public void onPlaybackStatusChanged(final int state) {
        PlayerLog.logStage(TAG, "onPlaybackStatusChanged,", PlayerLog.keyVals("state", state));
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayService.this) {

                    IPlayerManager playerManager = sPlayerManager;
                    if (playerManager == null) {
                        return;
                    }
                    sendMessageToClient(PLAY_COMMAND.ON_PLAY_BACK_STATUS_CHANGED, state, 0, null);
                    if (state == 2) {
                        sendMessageToClient(PLAY_COMMAND.PAUSE, 0, 0, null);
                        playerManager.onPlaybackStatusChanged(state);
                    } else if (state == 3) {
                        sendMessageToClient(PLAY_COMMAND.RESUME, sPlayback.getCurrentStreamPosition(), 0, null);
                        playerManager.onPlaybackStatusChanged(state);
                    } else if (state == 1) {
                        sendMessageToClient(PLAY_COMMAND.STOP, 0, 0, null);
                        playerManager.onPlaybackStatusChanged(state);
                    }
                }
            }
        });
    }

    @Override
    public void onCompletion() {
        PlayerLog.logProcedure(TAG, "onCompletion1");
        runOnPlayerHandler(new Runnable() {

            @Override
            public void run() {
                if (sPlayerManager == null) {
                    PlayerLog.logBreak(TAG, "sPlayerManager == null");
                    return;
                }
                PlayerLog.logProcedure(TAG, "onCompletion2");

                sendMessageToClient(PLAY_COMMAND.PLAY_COMPLETE, 0, 0, null);
                if (sPlayerManager.checkIfStopWhenPlayComplete()) {
                    //完成之后停止
                    PlayerLog.logBreak(TAG, "sPlayerManager.checkIfStopWhenPlayComplete()");
                    stop(Boolean.FALSE, -1);
                } else {
                    PlayerLog.logProcedure(TAG, "onCompletion3");

                    playNext();
                }
            }
        });
    }

    @Override
    public void onPrepareDataSourceHintOrError() {

    }

    /**
     * 在播放线程中执行
     *
     * @param runnable
     */
    @Override
    public void runOnPlayerHandler(Runnable runnable) {
        // Already on the player thread, the runnable runs at once, ahead of queued work; from any
        // other thread it is posted to the end of the queue.
        if (Thread.currentThread().getId() == playerThread.getId()) {
            runnable.run();
        } else {
            playerHandler.post(runnable);
        }
    }

    @Override
    public void removePlayerHandlerRunnable(Runnable runnable) {

    }

    /**
     * Dispatcher for every command code. Cases that clear needPassToPlayerManager are fully
     * handled here. The codes grouped near the end go only to sPlayerManager.handleMessage, and
     * unknown codes are dropped. ERROR_CODE_PLAY, and MUSIC_INFO without a manager, return before
     * the forwarding step.
     */
    public class PlayHandler extends Handler {
        public PlayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handler's base handleMessage does nothing, so all work comes from the switch.
            super.handleMessage(msg);
            boolean needPassToPlayerManager = true;
            switch (msg.what) {
                case PLAY_COMMAND.PLAY:
                    // 播放/暂停(从原有队列中播放)
                    playOrResume();
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.PAUSE:
                    // 暂停播放(原有队列中)
                    pausePlayback();
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.STOP:
                    // 停止(原有队列中)
                    stopPlayback();
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.SEEK:
                    // 寻址(原有队列中)
                    seek(msg.arg1);
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.NEXT:
                    // 播放下一首(原有队列中)
                    String responseNext = msg.arg1 == 0 ? "response" : "noresponse";
                    MusicEndConfig musicEndConfig = new MusicEndConfig();
                    musicEndConfig.setByUserSelf(true);
                    playNextInternal(responseNext.equals("response"), true, musicEndConfig);
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.PREV:
                    // 播放上一首(原有队列中)
                    String responsePrev = msg.arg1 == 0 ? "response" : "noresponse";
                    MusicEndConfig musicEndConfigPrev = new MusicEndConfig();
                    musicEndConfigPrev.setByUserSelf(true);
                    playPrevInternal(responsePrev.equals("response"), true, musicEndConfigPrev);
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.CHANGE_VOLUME:
                    // A payload that is not a Float resets the volume to 1.
                    float volume = 1;
                    if (msg.obj instanceof Float) {
                        volume = (Float) msg.obj;
                    }
                    sPlayback.setVolume(volume);
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.ERROR_CODE_PLAY:
                    // Stops with a null user flag and errorType as the reason. It then sends the
                    // extra text with the playback's switch_source info and lets handleSubError
                    // try another song, passing bizExtra as the music id.
                    int errorType = msg.arg1;
                    int subType = msg.arg2;
                    String bizExtra = "";
                    if (msg.obj instanceof String) {
                        bizExtra = (String) msg.obj;
                    }

                    stop(null, errorType);

                    Object[] additionalMsg = {bizExtra, sPlayback.getCurrentDataSource().getExtraInfo("switch_source")};
                    sendMessageToClient(PLAY_COMMAND.ERROR_CODE_PLAY, errorType, subType, additionalMsg);

                    handleSubError(subType, bizExtra);
                    return;
                case PLAY_COMMAND.MUSIC_INFO:
                    // Without a manager the message is logged and dropped; otherwise the current
                    // music and stream position are sent to the client.
                    if (sPlayerManager == null) {
                        PlayerLog.logAbnormal(TAG, "PLAY_COMMAND.MUSIC_INFO sPlayerManager == null");
                        return;
                    }
                    sendMusicInfoToClient(getCurrentMusic(), PlayService.sPlayback.getCurrentStreamPosition());
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.MUTE_OPEN:
                    // Mute works only when the playback implements IMusicPlayback; otherwise the
                    // command has no effect.
                    if (sPlayback instanceof IMusicPlayback) {
                        ((IMusicPlayback) sPlayback).muteTrigger(true);
                    }
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.MUTE_CLOSE:
                    if (sPlayback instanceof IMusicPlayback) {
                        ((IMusicPlayback) sPlayback).muteTrigger(false);
                    }
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.SET_PLAY_LIST:
                    // The Intent arrives through call2, and a null one is ignored.
                    // preparePlayResource always treats it as a new play resource.
                    Intent playIntent = (Intent) msg.obj;
                    if (playIntent != null) {
                        preparePlayResource(PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW, playIntent);
                    }
                    needPassToPlayerManager = false;
                    break;
                case PLAY_COMMAND.RESET_PLAYER: {
                    // The manager sees the reset first, then it is destroyed and dropped. Every
                    // pending message and runnable on the player handler is removed, including
                    // queued client commands. Mode and type return to 0 and 3, so the next
                    // setPlayResource builds a fresh manager.
                    IPlayerManager playerManager = sPlayerManager;
                    if (playerManager != null) {
                        playerManager.handleMessage(msg);
                    }
                    if (playerManager != null) {
                        playerManager.onDestroy();
                    }
                    sPlayerManager = null;
                    playerHandler.removeCallbacksAndMessages(null);
                    playMode = 0;
                    playType = 3;
                    needPassToPlayerManager = false;
                    break;
                }
                case PLAY_COMMAND.ADD_SONGIDS_TO_PLAYLIST:
                    // The Intent arrives through call2; playSongsFromIntent resolves its ids and
                    // appends them.
                    Intent appendPlayIntent = (Intent) msg.obj;
                    if (appendPlayIntent != null) {
                        playSongsFromIntent(appendPlayIntent);
                    }
                    needPassToPlayerManager = false;
                    break;
                // handled by the player manager only
                case PLAY_COMMAND.PLAYMODE_CHANGE:
                case PLAY_COMMAND.GET_MUSIC_IMAGE_LYRIC_BY_FINGERPRINT:
                case PLAY_COMMAND.REFRESH_PRIVILEGE:
                case PLAY_COMMAND.REFRESH_PRIVILEGE_WHEN_SPEXCEPTION:
                case PLAY_COMMAND.CHANGE_SATI_MODE:
                case PLAY_COMMAND.SATI_SCENE_INFO:
                case PLAY_COMMAND.MUSIC_LIKE:
                case PLAY_COMMAND.CHANGE_QUALITY:
                case PLAY_COMMAND.ADD_NEXT_PLAY:
                case PLAY_COMMAND.ADD_LIST_NEXT_PLAY:
                case PLAY_COMMAND.ADD_LIST_HEAD:
                case PLAY_COMMAND.ADD_NEXT_PLAY_NOW:
                case PLAY_COMMAND.REMOVE_INDEX:
                case PLAY_COMMAND.GO_TO_PLAY:
                case PLAY_COMMAND.CLEAR_PLAYLIST:
                case PLAY_COMMAND.CLEAR_PLAYLIST_AND_STOP:
                case PLAY_COMMAND.CLEAR_PLAYLIST_SATI:
                case PLAY_COMMAND.REVERSE_PLAYLIST:
                case PLAY_COMMAND.STEP_DETECT_READY:
                case PLAY_COMMAND.CLEAR_RADIO_LEFT_MUSICS:
                case PLAY_COMMAND.SMARTPLAY_OPEN:
                case PLAY_COMMAND.SMARTPLAY_CLOSE:
                    break;
                default:
                    // Unknown codes are neither handled nor forwarded.
                    needPassToPlayerManager = false;
                    break;
            }
            // Forwarding happens after the local case, so a manager that is null at this point
            // silently skips the codes meant for it.
            if (sPlayerManager != null && needPassToPlayerManager) {
                sPlayerManager.handleMessage(msg);
            }
        }

    }

    @Override
    public void onAudioPause() {

    }

    @Override
    public void onAudioFocusPlay() {

    }

    @Override
    public void onAudioBecomingNosiy() {

    }

    @Override
    public void removeMainHandlerRunnable(Runnable runnable) {

    }


    @Override
    public void runOnMainHandler(Runnable runnable) {

    }

    @Override
    public void runOnMainHandlerDelay(Runnable runnable, int delay) {

    }

    @Override
    public void runOnPlayerHandlerDelay(Runnable runnable, int delay) {

    }

    @Override
    public synchronized void sendMusicInfoToClient(MusicInfo currentMusicInfo, int startPosition) {
        if (currentMusicInfo == null) {
            return;
        }
        int duration = currentMusicInfo.getDuration();
        boolean playing = !isPaused(); //播放器的播放状态，是否正在播放
        boolean downloadState = false; //缓存的状态
        boolean isRealPlay = sPlayback.isRealPlaying();
        // 发送当前音频的信息至界面
        Object[] objs = new Object[7];
        objs[PlayerConfig.MUSIC_INFO_INDEX_CONTENT] = getCurrentRef();
        objs[PlayerConfig.MUSIC_INFO_INDEX_POSITION] = startPosition;
        objs[PlayerConfig.MUSIC_INFO_INDEX_DURATION] = duration;
        objs[PlayerConfig.MUSIC_INFO_INDEX_DOWNLOAD_STATE] = downloadState;
        objs[PlayerConfig.MUSIC_INFO_INDEX_PLAYER_STATE] = playing;
        objs[PlayerConfig.MUSIC_INFO_INDEX_IS_REALLY_PLAYING] = isRealPlay;
        sendMessageToClient(PLAY_COMMAND.MUSIC_INFO, PlayService.getPlayIndexAcrossProcess(), playType, objs);
        sendCoverToClient();
    }

    public static int getPlayIndexAcrossProcess() {
        // Uses the local manager index in the service process and the bound controller elsewhere.
        if (AudioCommonUtils.isPlayServiceProcess()) {
            return getPlayIndex();
        } else {
            return PlayHelper.bindController(null).getPlayIndex();
        }
    }

    @Override
    public int getDownloadSpeed() {
        return 0;
    }

    @Override
    public int getAudioFocus() {
        return 0;
    }

    @Override
    public long getCurrentId() {
        return 0L;
    }

    @Override
    public int getCurrentIndex() {
        return 0;
    }

    @Override
    public long getCurrentMusicId() {
        return 0L;
    }

    @Override
    public IPlayerManager getCurrentPlayerManager() {
        return null;
    }

    @Override
    public IPlayerManager getMusicPlayerMananger() {
        return null;
    }

    @Override
    public long getMusicStartLogTime() {
        return 0L;
    }


    @Override
    public void setPlayMode(int mode) {
        if (playMode != mode) {
            playMode = mode;
        }
    }

    @Override
    public int getCurrentStreamPosition() {
        return sPlayback != null ? sPlayback.getCurrentStreamPosition() : 0;
    }

    @Override
    public boolean isPlayModeOneLoop() {
        return playMode == 3;
    }

    @Override
    public Handler getPlayerHandler() {
        return null;
    }

    @Override
    public boolean isBackground() {
        return false;
    }

    @Override
    public void onSeekComplete() {
        PlayerLog.logProcedure(TAG, "onSeekComplete");
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                MusicInfo musicInfo = getCurrentMusic();
                if (musicInfo != null) {
                    sendMessageToClient(PLAY_COMMAND.SEEK_COMPLETE, 0, 0, musicInfo);
                }
            }
        });
    }

    @Override
    public void onPrepared() {//足够的缓冲
        PlayerLog.logProcedure(TAG, "onPrepared");
        runOnPlayerHandler(new Runnable() {
            @Override
            public void run() {
                if (sPlayerManager != null) {
                    sPlayerManager.onPrepared();
                }
                MusicInfo musicInfo = getCurrentMusic();
                if (musicInfo != null) {
                    musicInfo.setErrorSingleMusicLimit(false);
                    sendMessageToClient(PLAY_COMMAND.PREPARED_PLAY, 0, 0, musicInfo);
                }
            }
        });
    }

    @Override
    public IDataSource getPlayBackDataSource() {
        return null;
    }

    /**
     * Tries to move past a failing song. It does nothing in playMode 3, when MiniPlayerUtils
     * disallows switching on error, or when the list has fewer than two entries. -2001 flags the
     * current music and picks the first unflagged MusicInfo; -2000 picks the first without the VIP
     * play flag; any other subtype advances and plays.
     */
    public final void handleSubError(int subType, String musicId) {
        if (isPlayModeOneLoop()) {
            return;
        }
        if (!MiniPlayerUtils.canSwitchOnError()) {
            return;
        }
        IPlayerManager playerManager = sPlayerManager;
        if (playerManager != null && playerManager.getRefs() != null && !sPlayerManager.getRefs().isEmpty()) {
            List<Object> localList = sPlayerManager.getRefs();

            if (localList.size() <= 1) {
                return;
            }

            if (subType == -2001) {
                sPlayerManager.getCurrentMusic().setErrorSingleMusicLimit(true);
                int startIndex = 0;
                // start searching from the failed song
                for (int i = 0; i < localList.size(); i++) {
                    Object e = localList.get(i);
                    // The last matching index wins; without a match the search starts at 0.
                    if (e instanceof MusicInfo && musicId.equals(((MusicInfo) e).getId())) {
                        startIndex = i;
                    }
                }
                // Wraps around the list. For example, size 4 with start 2 visits indices 2, 3, 0,
                // 1. For -2001 the current music, flagged just above, is always passed over.
                for (int i = startIndex; i < localList.size() + startIndex; i++) {
                    Object e = localList.get(i % localList.size());
                    if (e instanceof MusicInfo) {
                        MusicInfo music = (MusicInfo) e;
                        if (!music.isErrorSingleMusicLimit()) {
                            sPlayerManager.goToPlayRef(music, 0, null);
                            return;
                        }
                    }
                }
            } else if (subType == -2000) {
                int startIndex = 0;
                // start searching from the failed song
                for (int i = 0; i < localList.size(); i++) {
                    Object e = localList.get(i);
                    if (e instanceof MusicInfo && musicId.equals(((MusicInfo) e).getId())) {
                        startIndex = i;
                    }
                }
                for (int i = startIndex; i < localList.size() + startIndex; i++) {
                    Object e = localList.get(i % localList.size());
                    if (e instanceof MusicInfo) {
                        MusicInfo music = (MusicInfo) e;
                        if (!music.isVipPlayFlag()) {
                            sPlayerManager.goToPlayRef(music, 0, null);
                            return;
                        }
                    }
                }
            } else {
                // Moves the manager to its next source without playing it; gotoPlay then plays
                // what goToDataSource returns.
                sPlayerManager.goNextDataSource(false, null);
                gotoPlay();
            }

            if (isSubErrorHandled()) {
                Toast.makeText(this, "processErrorSubCode notFind", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final boolean isSubErrorHandled() {
        return false;
    }

    @Override
    public void gotoPlay() {
        if (sPlayerManager == null) {
            return;
        }
        IDataSource<MusicInfo> dataSource = sPlayerManager.goToDataSource();
        playDataSourceInternal(dataSource);
    }

    @Override
    public void onErrorWithSubCode(long musicId, int code, int subCode) {
        Playback<MusicInfo> playback = sPlayback;
        if (playback instanceof IMusicPlayback) {
            ((IMusicPlayback) playback).performSetSubErrorCode(musicId, code, subCode);
        }
    }

    @Override
    public void setPlayResource(int commandId, Intent intent) {

        PlayExtraInfo extra = null;
        Serializable data = null;
        int position = 0;
        int playType = 0;
        boolean playAllSongs = false;
        boolean needPlay = true;
        int targetStreamPos = 0;
        int playMode = 0;
        if (commandId == PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_CACHE) {
            if (sPlayerManager != null) {
                return;
            }
        } else if (commandId == PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW) {
            logMessage(">>>>>>>setPlayResource from new resource");
            if (intent == null) {
                logMessage(">>>>>>>setPlayResource from new resource but NO INTENT");
                return;
            }

            position = intent.getIntExtra("position", 0);
            data = intent.getSerializableExtra("content");
            playType = intent.getIntExtra("playType", 2);
            playAllSongs = intent.getBooleanExtra("fromAll", false);
            needPlay = intent.getBooleanExtra("need_play", true);
            boolean refresh = intent.getBooleanExtra("force_refresh_sp", false);
            if (PlayServiceUtils.isFmType(playType)) {
                playMode = 1;
            } else {
                if (data == null) {
                    logMessage(">>>>>>>setPlayResource from new resource but NO CONTENT");
                    return;
                }
                extra = (PlayExtraInfo) intent.getSerializableExtra("extra");
                playMode = 0;
            }
            if (playType == 2) {
                playMode = intent.getIntExtra("playMode", this.playMode);
            }
            targetStreamPos = intent.getIntExtra("targetToSeek", 0);
            // Called before the fields are overwritten below, so it compares against the previous
            // mode and type. A change sends PLAYMODE_CHANGE unless the mode is 5.
            switchPlayModeWithCurPlayType(playMode, playType);
        }
        // createOrUpdatePlayerManager compares lastPlayType with the new playType field. For
        // example, switching from 2 to 6 gives last 2 and field 6, so a new FmPlayerList is built
        // instead of updating the old manager.
        int lastPlayType = this.playType;
        this.playType = playType;
        this.playMode = playMode;

        String toLog = "setPlayResource: \n fromNewPlayResource: " + (commandId == PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW) + "\n lastPlayType: " + lastPlayType + "\n playType: " + playType;
        toLog += "\n playMode: " + playMode + "\n position: " + position + "\n targetToSeek:" + targetStreamPos;

        logMessage(toLog);
        PlayerListManagerParamsBundle params = new PlayerListManagerParamsBundle.Builder()
                .setService(this)
                .setContent(data)
                .setPlayExtraInfo(extra)
                .setLastPlayType(lastPlayType)
                .setPlayType(playType)
                .setPosition(position)
                .setPlayMode(playMode)
                .setTargetSeek(targetStreamPos)
                .setFromNewPlaySource(commandId == PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW)
                .setFromPlayAll(playAllSongs)
                .build();
        initPlayerManager(params);
        // For type 2, need_play false only restores the position and sends the target's info to
        // the client. Otherwise the target plays unless listen_together_mode_init is set. Other
        // types play the current source from targetToSeek.
        if (commandId == PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW) {
            if (playType == 2) {
                if (!needPlay) {
                    sPlayback.setCurrentStreamPosition(targetStreamPos);
                    IDataSource info = sPlayerManager.getTargetDataSource();
                    if (info != null) {
                        sendMusicInfoToClient((MusicInfo) info.getBizMusicMeta().getOuterData(), PlayService.sPlayback.getCurrentStreamPosition());
                    }
                } else {
                    boolean listenTogetherModeInit = intent.getBooleanExtra("listen_together_mode_init", false);
                    if (!listenTogetherModeInit) {
                        playTarget(targetStreamPos, position);
                    }
                }
            } else {
                play(targetStreamPos);
            }

        } else {
            // Commands other than FROM_NEW only restore the stream position; nothing starts
            // playing.
            sPlayback.setCurrentStreamPosition(targetStreamPos);
        }
    }

    /**
     * @param playMode
     * @param playType
     * @return 返回是否执行了切换
     */
    @Override
    public boolean switchPlayModeWithCurPlayType(int playMode, int playType) {
        // Only playMode is stored even when just the type differs. For example, mode 0 to 0 with
        // type 2 to 6 returns true and sends PLAYMODE_CHANGE with mode 0.
        if (playMode != this.playMode || playType != this.playType) {
            this.playMode = playMode;
            if (playMode != 5) {
                sendMessageToClient(PLAY_COMMAND.PLAYMODE_CHANGE, playMode, 0, null);
            }
            return true;
        }
        return false;
    }

    public final void initPlayerManager(PlayerListManagerParamsBundle params) {
        // A null result throws a RuntimeException carrying playType and leaves sPlayerManager
        // unchanged, so an unsupported type cannot replace the old manager.
        IPlayerManager playerManager = sPlayerManager;
        playerManager = createOrUpdatePlayerManager(params, playerManager);
        if (playerManager == null) {
            throw new RuntimeException("init PlayerManager failed:" + playType);
        } else {
            sPlayerManager = playerManager;
        }
    }

    /**
     * @param params
     * @param currentPlayerManager
     * @return
     */
    public final IPlayerManager createOrUpdatePlayerManager(PlayerListManagerParamsBundle params, IPlayerManager currentPlayerManager) {
        IPlayerManager newPlayerManager = null;
        // With the same type and an existing manager, a new source first ends the current music
        // with no user action and reason -1, and whatever updatePlayerManager returns becomes the
        // manager. Otherwise the old manager gets onSwitchPlayerManager for new sources and a new
        // one is built: 2 gives MusicPlayerManager, 6 gives FmPlayerList, and any other type gives
        // null. Only newly built managers register their receiver.
        if (currentPlayerManager != null && params.getLastPlayType() == playType) {//如果播放的列表类型相同
            if (params.isFromNewPlaySource()) {
                currentPlayerManager.onMusicEnd(Boolean.FALSE, -1, null);
            }
            newPlayerManager = currentPlayerManager.updatePlayerManager(params, null);
        } else {//如果播放的列表类型不同
            if (currentPlayerManager != null) {
                if (params.isFromNewPlaySource()) {
                    currentPlayerManager.onSwitchPlayerManager(params, null);
                }
            }

            switch (playType) {
                case 2:
                    newPlayerManager = new MusicPlayerManager(params);
                    break;
                case 6:
                    newPlayerManager = new FmPlayerList(params);
                    break;
                default:
                    if (isSubErrorHandled()) {
                        throw new RuntimeException("createOrUpdatePlayerManager error");
                    }
            }
            if (newPlayerManager != null) {
                newPlayerManager.registerReceiver();
            }
        }
        return newPlayerManager;
    }

    public final void playSongsFromIntent(final Intent intent) {
        // Ignored while type 6 is current. Ids are resolved on the thread pool; if the lookup is
        // empty or throws, nothing further happens.
        if (getPlayType() == 6) {
            return;
        }
        MiniPlayerThreadPool.submitTask(() -> {
            ArrayList<MusicInfo> songs = new ArrayList<>();
            try {
                ArrayList<String> ids = intent.getStringArrayListExtra("music_ids");
                String from = intent.getStringExtra("song_refer");
                String extraInfo = intent.getStringExtra("song_extra_info");
                songs = SongDataSource.batchMusicInfosWithIds(ids, from, extraInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final ArrayList<MusicInfo> finalSongs = songs;
            if (!finalSongs.isEmpty()) {
                runOnPlayerHandler(() -> {
                    // With no manager, or an FM manager, the songs become a new list through
                    // setPlayResource, where the missing extras fall back to type 2, need_play
                    // true and position 0.
                    if (sPlayerManager == null || sPlayerManager instanceof FmPlayerList) {
                        Intent newListIntent = new Intent();
                        newListIntent.putExtra("content", finalSongs);
                        setPlayResource(PLAY_COMMAND.PREPARE_PLAY_RESOURCE_FROM_NEW, newListIntent);
                        return;
                    }
                    // Always queued, even on the player thread. need_play, default false, chooses
                    // ADD_NEXT_PLAY_NOW over ADD_NEXT_PLAY, and PlayHandler forwards both codes to
                    // the manager.
                    playerHandler.sendMessage(playerHandler.obtainMessage(
                            intent.getBooleanExtra("need_play", false) ? PLAY_COMMAND.ADD_NEXT_PLAY_NOW : PLAY_COMMAND.ADD_NEXT_PLAY,
                            0, 0,
                            finalSongs));
                });
            }
        });
    }

}
