/*
 * Plays one data source at a time through a lazily created IAudioPlayer for a play service, and
 * keeps a numeric play state (mState), audio focus, a Wi-Fi lock and a focus broadcast receiver in
 * step with it. play goes through playInternal, which resets or creates the player, requests
 * focus, sets the source and calls prepareAsync. onPrepared then reaches configMediaPlayerState,
 * which starts, seeks, ducks or pauses depending on mAudioFocusState, mPlayWhenReady and
 * mStreamPosition. Focus changes from AudioManager and from broadcasts are both posted to
 * mHandler, so they are handled on its looper. Playback.Callback hears of a state only when mState
 * actually changes.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.core.IAudioPlayer;
import com.netease.cloudmusic.mini.player.core.IAudioPlayerCallback;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.ncm.NCMAudioPlayer;
import com.netease.cloudmusic.mini.player.playback.IMusicPlayback;
import com.netease.cloudmusic.mini.player.playback.Playback;
import com.netease.cloudmusic.mini.player.service.IPlayService;
import com.netease.cloudmusic.mini.player.utils.AudioConst;
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider;

import java.io.IOException;

public class LocalPlayback<T> implements Playback<T>, AudioManager.OnAudioFocusChangeListener, IAudioPlayerCallback, IMusicPlayback {

    public static final float VOLUME_DB_DUCK = -12;
    public static final float VOLUME_DB_MIN = -24;
    public static final float VOLUME_DB_MAX = 24;
    public static final float VOLUME_DB_MID = -20;

    /**
     * Values of mAudioFocusState; FOCUS_DUCK keeps playing at VOLUME_DUCKED, while FOCUS_NONE
     * pauses anything that is playing, buffering or preparing.
     */
    public static final int FOCUS_NONE = 0;  //No audio focus
    public static final int FOCUS_DUCK = 1;  //Audio focus ducking
    public static final int FOCUS_GAINED = 2;  //Has audio focus

    public static final int CLIENT_EVENT_ID = 111;

    public final IPlayService mPlayService;
    /**
     * Listens for "audioFocus" and "unAudioFocus" broadcasts; it is registered only while
     * mReceiverRegistered is true.
     */
    public final BroadcastReceiver mFocusReceiver;
    /**
     * Stays null if the service lookup throws; every use checks for null, and with no manager
     * focus is treated as granted.
     */
    public AudioManager mAudioManager;
    /**
     * Null until createPlayerIfNeeded runs, and null again after releasePlayer; resetPlayer,
     * resetPlayerQuietly and the volume helpers dereference it without a check, so callers must
     * ensure it exists.
     */
    public IAudioPlayer mMediaPlayer;
    /**
     * Acquired by playInternal and acquireFocusAndWifiLock, released by releaseResources; isHeld
     * checks keep acquire and release from repeating.
     */
    public final WifiManager.WifiLock mWifiLock;

    public Playback.Callback<T> mCallback;
    public boolean mReceiverRegistered;
    /**
     * A one-shot play request: configMediaPlayerState clears it once focus is held, but a pause
     * caused by a focus loss keeps it, so a later regain can resume.
     */
    public boolean mPlayWhenReady;
    public boolean mFocusRequested;
    public IDataSource<T> mDataSource;
    public BizProvider<T> mBizProvider;

    // 0: none, 1: stopped, 2: paused, 3: playing, 6: buffering, STATE_PREPARING: preparing
    public int mState = 0;
    public int mLastPlaybackState = -1;    //unknown state
    /**
     * Pending seek target in player time, with any audition offset already removed: 0 means none
     * and POSITION_PAUSE_REQUEST means stay paused; onSeekComplete, onCompletion, onTrackChanged
     * and stop clear it.
     */
    public int mStreamPosition;
    /**
     * User volume; ducking writes VOLUME_DUCKED to the player but never overwrites this, so
     * restoreVolume can return to it.
     */
    public float mVolume = 1.0f;

    public int mAudioFocusState = FOCUS_NONE;
    public static final int MSG_FOCUS_CHANGE = 500;
    public Handler mHandler;
    public static final String TAG = "LocalPlayback";
    /**
     * Integer.MIN_VALUE cannot clash with the small numeric states; isPlaying and isBuffering both
     * count it.
     */
    public static final int STATE_PREPARING = Integer.MIN_VALUE;
    public static final int POSITION_PAUSE_REQUEST = -1;
    public static final float VOLUME_DUCKED = 0.2f;
    public static final float VOLUME_FULL = 1f;

    public static final float VOLUME_MUTED = 0f;
    public static final float VOLUME_DEFAULT = 1f;

    /**
     * When false, requestAudioFocus does nothing while ducked, so FOCUS_DUCK is kept instead of
     * becoming FOCUS_GAINED.
     */
    public boolean mKeepFocus = true;

    public boolean mReserved = false;

    /**
     * Uses the calling thread's looper, so it must run on a thread that has one; focus messages
     * are handled there.
     */
    public LocalPlayback(IPlayService playService) {
        this(playService, Looper.myLooper());
    }

    public LocalPlayback(final IPlayService playService, Looper looper) {
        mFocusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives 0, which matches none of the focus values that are
                // handled, so handleAudioFocusChange only logs it and then reapplies the current
                // state.
                final int focusChange = intent.getIntExtra("focusChange", 0);
                // arg2 0 marks a broadcast origin; onAudioFocusChange posts 1, which reaches
                // handleAudioFocusChange as fromSelf.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FOCUS_CHANGE, focusChange, 0));
            }
        };
        this.mPlayService = playService;
        try {
            mAudioManager = (AudioManager) mPlayService.context().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        } catch (NullPointerException e) {
            PlayerLog.logBreak(TAG, "mAudioManager init failed" + e);
        }
        WifiManager wifiManager =
                (WifiManager) mPlayService.context().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        // Android Q and later get the high-performance lock mode; older releases get the full
        // mode.
        int lockMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
        mWifiLock = wifiManager.createWifiLock(lockMode
                , "NeteaseMusicWifiLock");
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // The message is dropped when no player exists, and when the SDK config says to
                // ignore focus changes; in that case mAudioFocusState is not updated either.
                if(msg.what == MSG_FOCUS_CHANGE && mMediaPlayer != null) {
                    if(!GlobalConfigsProvider.sdkConfig
                            .getIgnoreAudioFocusChange()) {
                        handleAudioFocusChange(msg.arg1, msg.arg2 == 1);
                    }
                }
            }
        };
    }

    @Override
    public void start() {

    }

    @Override
    public void stop(boolean safeStop, boolean forceStop) {
        mStreamPosition = 0;
        if (mDataSource != null && !forceStop) {
            mDataSource = mDataSource.clone();
        }
        if (mMediaPlayer != null) {
            resetPlayer();
        }
        mPlayWhenReady = false;
        int lastPlayState = mState;
        mState = 1;
        // Listeners are told only for a safe stop, and only when the state was not already 1.
        if (safeStop && mCallback != null && lastPlayState != mState) {
            notifyPlaybackStatus(mState);
        }

        abandonAudioFocus();
        unregisterFocusReceiver();
        releaseResources(forceStop);
    }

    @Override
    public int getPlayedTime(String dataSourceId) {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getPlayedTime(dataSourceId);
    }

    @Override
    public int getPlayedTimeWithSpeed(String dataSourceId) {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getPlayedTimeWithSpeed(dataSourceId);
    }

    public int getAudioSessionId() {
        // Returns 0 when there is no player or when the player throws IllegalStateException.
        try {
            return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        this.mStreamPosition = pos;
    }

    @Override
    public void setCallback(Callback<T> callback) {
        this.mCallback = callback;
    }

    @Override
    public Playback.Callback getCallback() {
        return mCallback;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        // Buffering (6) and STATE_PREPARING count as playing here; isRealPlaying also asks the
        // player.
        return mState == 3
                || mState == 6 || mState == STATE_PREPARING;
    }

    @Override
    public boolean isBuffering() {
        return mState == 6 || mState == STATE_PREPARING;
    }

    @Override
    public boolean isPausing() {
        return mState == 2;
    }

    @Override
    public boolean isRealPlaying() {
        // True only when the player reports playing and mState is 3, so buffering gives false.
        return isPlayerPlaying(mMediaPlayer);
    }

    @Override
    public int getCurrentStreamPosition() {
        // A pending seek wins over the player position. During an audition the start offset is
        // added, e.g. with an offset of 30000 and the player at 5000 this returns 35000.
        int position = mStreamPosition > 0 ? mStreamPosition : getPlayerPosition(mMediaPlayer);
        if (mDataSource != null && mBizProvider != null
                && mBizProvider.isCurrentMusicPlayingAudition()) {
            position += mDataSource.getBizMusicMeta().getAuditionStartPosition();
        }
        return position;
    }

    public int getPlayerPosition(IAudioPlayer player) {
        // Returns 0 for a null player or when the player throws IllegalStateException.
        if (player != null) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public boolean isPlayerPlaying(IAudioPlayer player) {
        boolean playing = false;
        if (player != null) {
            try {
                // Both must agree: the player may be running while mState shows buffering or
                // preparing.
                playing = player.isPlaying() &&
                        mState == 3;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return playing;
    }

    @Override
    public int getPlayerCurrentPosition() {
        return getPlayerPosition(mMediaPlayer);
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setState(int state) {
        this.mState = state;
    }

    public int getAudioFocusState() {
        return mAudioFocusState;
    }

    public void setKeepFocus(boolean keepFocus) {
        this.mKeepFocus = keepFocus;
    }

    @Override
    public float getVolume() {
        logWithInstanceId(TAG, ">>>>LocalPlayback gettVolume:" + mVolume + " " + mMediaPlayer);
        return mVolume;
    }

    @Override
    public void play(IDataSource<T> dataSource, BizProvider<T> bizProvider) {
        this.mBizProvider = bizProvider;
        playInternal(dataSource, dataSource, true);
    }

    @Override
    public void prepareNextPlay(IDataSource<T> nextDataSource, BizProvider<T> bizProvider) {

    }

    @Override
    public void switchToNextDataSource() {

    }

    @Override
    public IDataSource<T> getNextDataSource() {
        return null;
    }

    public void updateDataSource(IDataSource<T> dataSource, IDataSource partDataSource,
                                 boolean fromParts) {
        // mDataSource changes only when fromParts is true; otherwise it keeps the previous source.
        if (fromParts) {
            mDataSource = dataSource;
        }
    }

    @Override
    public void seekTo(int position) {
        if (mDataSource != null && mBizProvider != null
                && mBizProvider.isCurrentMusicPlayingAudition()) {
            position -= mDataSource.getBizMusicMeta().getAuditionStartPosition();
        }
        // With no player, or while it prepares, the target is only stored; configMediaPlayerState
        // seeks to it once playback is applied.
        if (mMediaPlayer == null || mState == STATE_PREPARING) {
            //not playing: just set seekTo postiion
            mStreamPosition = position;
        } else {
            logWithInstanceId(TAG, ">>>>LocalPlayback seekTo:" + position + "," + mStreamPosition
                    + "," + mMediaPlayer.getCurrentPosition());
            // Kept until onSeekComplete clears it, so getCurrentStreamPosition reports the target
            // while the seek runs.
            mStreamPosition = position;
            mMediaPlayer.seekTo(mStreamPosition);
        }
    }

    @Override
    public void setVolume(float volume) {
        // Stored even with no player, so createPlayerIfNeeded applies it to the next one.
        mVolume = volume;
        logWithInstanceId(TAG, ">>>>LocalPlayback setVolume:" + mVolume + " " + mMediaPlayer);
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    @Override
    public void setPlaySpeed(float speed) {
        logWithInstanceId(TAG, ">>>>LocalPlayback setPlaySpeed:" + speed + " " + mMediaPlayer);
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaySpeed(speed);
        }
    }

    @Override
    public void performSetSubErrorCode(long songId, int mainCode, int subErrorCode) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSubErrorCode(subErrorCode);
        }
    }

    @Override
    public IDataSource<T> getCurrentDataSource() {
        return mDataSource;
    }

    @Override
    public String getPlayBufferLogs() {
        return "";
    }

    /**
     * Resets and releases the player only when asked, but always releases a held Wi-Fi lock; a
     * RuntimeException from release is caught and printed.
     */
    public final void releaseResources(boolean releaseMediaPlayer) {
        //当需要释放MediaPlayer时
        if (releaseMediaPlayer && mMediaPlayer != null) {
            resetPlayer();
            releasePlayer();
        }
        if (mWifiLock.isHeld()) {
            try {
                PlayerLog.logNormal("locktrace", "release wifi lock");
                mWifiLock.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * State 2 is set and reported even when nothing was playing. Player, Wi-Fi lock and focus are
     * touched only from a playing, buffering or preparing state. Passing false keeps
     * mPlayWhenReady, which is how a focus loss pause can later resume.
     */
    public void pauseWithState(boolean isClearPlayWhenReady) {
        if (isClearPlayWhenReady) {
            mPlayWhenReady = false;
        }
        if (mState == 3
                || mState == 6 || mState == STATE_PREPARING) {
            PlayerLog.logProcedure(TAG, "LocalPlayback.pause pauseMediaPlayer", null);
            pausePlayer();
            releaseResources(false);
            // abandonAudioFocus acts only from FOCUS_GAINED, so after a focus loss has already set
            // FOCUS_NONE it does nothing.
            abandonAudioFocus();
        }
        int lastPlayState = mState;
        mState = 2;
        if (mCallback != null && lastPlayState != mState) {
            notifyPlaybackStatus(mState);
        }
    }

    public final void registerFocusReceiver() {
        // The flag makes the calls from playInternal and acquireFocusAndWifiLock register only
        // once.
        if (!mReceiverRegistered) {
            IntentFilter focusFilter = new IntentFilter("audioFocus");
            focusFilter.addAction("unAudioFocus");
            mPlayService.context().registerReceiver(mFocusReceiver, focusFilter);
            mReceiverRegistered = true;
        }
    }

    public final void unregisterFocusReceiver() {
        if (mReceiverRegistered) {
            try {
                mPlayService.context().unregisterReceiver(mFocusReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mReceiverRegistered = false;
        }
    }

    public void acquireFocusAndWifiLock() {
        requestAudioFocus();
        registerFocusReceiver();
        // 获取wifi锁
        if (!mWifiLock.isHeld()) {
            PlayerLog.logNormal("locktrace", "acquire wifi lock");
            mWifiLock.acquire();
        }
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // AudioManager may call this on another thread; posting with arg2 1 moves the handling to
        // mHandler's looper.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FOCUS_CHANGE, focusChange, 1));
    }

    /**
     * Maps the change to a focus state, may set or report a resume, and then reapplies player
     * state without clearing a pending play request. E.g. LOSS_TRANSIENT while mState is 3 gives
     * FOCUS_NONE, sets mPlayWhenReady and pauses to state 2; a later GAIN calls onAudioFocusPlay
     * and configMediaPlayerState restarts the player.
     */
    public final void handleAudioFocusChange(int focusChange, boolean fromSelf) {
        logWithInstanceId(TAG, ">>>onAudioFocusChange: focusChange: " + focusChange + ","
                + mPlayWhenReady + "," + mMediaPlayer + ",false," + fromSelf);
        // if we have audio focus now, we can start playback
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocusState = FOCUS_GAINED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            final boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocusState = canDuck ? FOCUS_DUCK : FOCUS_NONE;

            // If we were playing when we lost focus, we need to resume playing.
            if (mState == 3 && !canDuck
                    && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mPlayWhenReady = true;
            }
            // Checked before applyPlayerState pauses, so isPlaying still sees the state from
            // before the loss, buffering and preparing included.
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    && isPlaying()) {
                mPlayService.sendMessageToClient(AudioConst.PLAY_COMMAND.AUDIOFOCUS_TOAST, 0, 0, null);
            }
        } else {
            Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        // Ducked focus counts as focus, so a pending request is also reported while ducked.
        if (mAudioFocusState != FOCUS_NONE && mPlayWhenReady) {
            mPlayService.onAudioFocusPlay();
        }
        applyPlayerState(false);
    }

    @Override
    public void onCompletion(IAudioPlayer iAudioPlayer) {
        logWithInstanceId(TAG, ">>>>onCompletion");
        mStreamPosition = 0;
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    @Override
    public boolean onError(IAudioPlayer iAudioPlayer, final int what,
                           final int extra, int subErrorCode) {
        logWithInstanceId(TAG, ">>>onErrorWithSubCode:" + what + "," + extra + "," + subErrorCode);
        // An error drops any pending play request. mDataSource must be set here, because the
        // callback reads its source id.
        mPlayWhenReady = false;
        if (mCallback != null) {
            mCallback.onError(what, extra, subErrorCode, mDataSource.getSourceId());
        }
        return true;
    }

    @Override
    public boolean onInfo(IAudioPlayer mp, int what, int extra) {
        if (mCallback != null) {
            // Buffering only toggles between 3 and 6, and only while a callback is set; without
            // one mState is left alone.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                logWithInstanceId(TAG, ">>>>onInfo MEDIA_INFO_BUFFERING_START:" + mState);
                if (mState == 3) {
                    mState = 6;
                    notifyPlaybackStatus(6);
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                logWithInstanceId(TAG, ">>>>onInfo MEDIA_INFO_BUFFERING_END:" + mState);
                if (mState == 6) {
                    mState = 3;
                    notifyPlaybackStatus(3);
                }
            }

        }
        return true;
    }

    @Override
    public void onBlocked(int preTimes, int curTimes, int duration) {
        if (mCallback != null) {
            mCallback.onBlock(preTimes, curTimes, duration);
        }
    }

    @Override
    public void onPrepared(IAudioPlayer mp) {
        logWithInstanceId(TAG, ">>>>onPrepared:" + mMediaPlayer + "," + mState);
        // A player released before preparation finished is ignored.
        if (mMediaPlayer == null) {
            return;
        }
        if (mCallback != null) {
            mCallback.onPrepared();
        }
        // Sets a play request so configMediaPlayerState(true, true) starts or seeks; without focus
        // it pauses and clears the request instead.
        mPlayWhenReady = true;
        applyPreparedState();
    }

    @Override
    public void onTrackChanged(IAudioPlayer mp, long layerId) {
        logWithInstanceId(TAG, ">>>>onTrackChanged");
        mStreamPosition = 0;
        if (mCallback != null) {
            mCallback.onTrackChanged(layerId);
        }
    }

    @Override
    public void onPositionChanged(IAudioPlayer mp, long totalPosition, long position) {
        if (mCallback != null) {
            mCallback.onPositionChanged(position);
        }
    }

    @Override
    public void onSeekComplete(IAudioPlayer mp) {
        logWithInstanceId(TAG, ">>>>>onSeekComplete");
        // Ends the seek window opened by seekTo, so positions come from the player again.
        mStreamPosition = 0;
        if (mCallback != null) {
            mCallback.onSeekComplete();
        }
    }

    public final void applyPreparedState() {
        applyPlayerState(true);
    }

    public final void applyPlayerState(boolean isAutoResume) {
        configMediaPlayerState(isAutoResume, true);
    }

    /**
     * isAutoResume decides whether a no-focus pause clears mPlayWhenReady; resumeVolume false,
     * from resumeInner, leaves the player volume as it is when focus is full.
     */
    public void configMediaPlayerState(boolean isAutoResume, boolean resumeVolume) {
        logWithInstanceId(TAG, ">>>>configMediaPlayerState00:" + mState + "," + mAudioFocusState
                + "," + isAutoResume + "," + mPlayWhenReady);
        // With no focus, only playing, buffering or preparing states are paused; a paused state
        // keeps any pending request for a later regain.
        if (mAudioFocusState == FOCUS_NONE) { //没有焦点，或者不可以播放时
            if (mState == 3
                    || mState == 6
                    || mState == STATE_PREPARING) {
                pauseWithState(isAutoResume);
            }
        } else {
            // we have audio focus:
            int lastPlayState = mState;
            if (mAudioFocusState == FOCUS_DUCK) {
                duckVolume(); // we'll be relatively quiet
            } else {
                if (resumeVolume) {
                    restoreVolume(); // we can be loud
                }
            }

            if (mPlayWhenReady) {
                // An already running player needs no start; the request is still consumed below.
                if (mMediaPlayer != null
                        && !mMediaPlayer.isPlaying()) { // we're permitted to play, but we haven't started playing yet
                    if (mMediaPlayer.isPreparing()) {
                        logWithInstanceId(TAG, ">>>>configMediaPlayerState0:not prepared:" + mState);
                        // prepareAsync has not finished; onPrepared sets the request again and
                        // calls this once more.
                        mState = STATE_PREPARING;
                    } else {
                        if (mStreamPosition == 0) {
                            logWithInstanceId(TAG, ">>>>configMediaPlayerState:" + mStreamPosition
                                    + "," + mMediaPlayer.getCurrentPosition() + "," + mState);
                            resumeInnerJust();
                            // Reports 6 rather than 3 when the player is still buffering after
                            // start.
                            mState = !mMediaPlayer.isBuffering() ? 3 : 6;
                        } else if (mStreamPosition == POSITION_PAUSE_REQUEST) {
                            // The pause request is used up once, and the player stays paused
                            // without being started.
                            mStreamPosition = 0;
                            mState = 2;
                        } else {
                            logWithInstanceId(TAG, ">>>>configMediaPlayerState2:" + mStreamPosition
                                    + "," + mMediaPlayer.getCurrentPosition() + "," + mState);
                            // mStreamPosition is already a player position (seekTo took off any
                            // audition offset when it stored it), so the player seeks to it as is.
                            mState = 3;
                            mMediaPlayer.seekTo(mStreamPosition);
                            resumeInnerJust();
                        }
                    }
                }

                // Consumed in every branch, even with no player, so a later focus change will not
                // start playback by itself.
                mPlayWhenReady = false;
            }

            //notify变化给上层
            if (mCallback != null && lastPlayState != mState) {
                notifyPlaybackStatus(mState);
            }
        }
    }

    public void playInternal(IDataSource<T> oldDataSource, IDataSource<T> newDataSource,
                                boolean fromParts) {
        if (fromParts) {
            PlayerLog.logNormal(TAG, ">>>>begin play:" + newDataSource
                    + "," + newDataSource.getBizMusicMeta().getMusicName()
                    + "," + newDataSource.getBizMusicMeta().getId() + ","
                    + newDataSource.getBizMusicMeta().getCurrentBitRate());
        } else {
            PlayerLog.logNormal(TAG, ">>>>bgein play from next part:"
                    + newDataSource + ","
                    + newDataSource.getBizMusicMeta().getMusicName()
                    + "," + newDataSource.getBizMusicMeta().getId()
                    + "," + newDataSource.getBizMusicMeta().getCurrentBitRate());
        }
        try {
            createPlayerIfNeeded();
            // Read after createPlayerIfNeeded, so the preparing state is reported only when it
            // differs from the previous state.
            int oldPlayState = mState;
            updateDataSource(oldDataSource, newDataSource, fromParts);

            // Request audio focus for playback, this registers the afChangeListener
            requestAudioFocus();
            registerFocusReceiver();

            mState = STATE_PREPARING;
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(newDataSource);
            setPlaySpeed(mPlayService.getPlaySpeed());

            // In play the old and new source are the same object, so this resets the meta of the
            // source about to play.
            resetBizMeta(oldDataSource);
            notifyMetadataChanged(oldDataSource, fromParts);
            // Completes asynchronously in onPrepared, which decides whether playback starts.
            mMediaPlayer.prepareAsync();
            // 获取wifi锁
            if (!mWifiLock.isHeld()) {
                PlayerLog.logNormal("locktrace", "acquire wifi lock");
                mWifiLock.acquire();
            }
            if (mCallback != null && oldPlayState != mState) {
                notifyPlaybackStatus(mState);
            }
            PlayerLog.logNormal(TAG, "playInner tail");
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from setting up the source is reported as MEDIA_ERROR_IO through the
            // usual error path.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0, 0);
        }
    }

    public void notifyMetadataChanged(IDataSource<T> dataSource, boolean fromParts) {
        if (mCallback != null && fromParts) {
            mCallback.onMetadataChanged(dataSource.getBizMusicMeta());
        }
    }

    public final void createPlayerIfNeeded() {
        // A new player gets a 5000 block-detect threshold, 1000 position notifications, this as
        // its callback and the stored volume; an existing one is only reset.
        if (null == mMediaPlayer) {
            mMediaPlayer = new NCMAudioPlayer(mPlayService.context().getApplicationContext());
            mMediaPlayer.setBlockDetectThreshold(5000);
            mMediaPlayer.setAudioCallback(this);
            mMediaPlayer.setPositionNotification(1000);
            mMediaPlayer.setVolume(mVolume);
        } else {
            resetPlayerQuietly();
        }
    }

    public final void resetBizMeta(IDataSource<T> oldDataSource) {
        // reset the biz meta info of the data source before it is played
        if (null != oldDataSource) {
            // Sources with no meta are skipped.
            if (null != oldDataSource.getBizMusicMeta()
                    && null != oldDataSource.getBizMusicMeta()) {
                oldDataSource.getBizMusicMeta().resetMetaBizInfo();
            }
        }
    }

    public final void requestAudioFocus() {
        // Returns early, so the focus state stays FOCUS_DUCK.
        if (!mKeepFocus && mAudioFocusState == FOCUS_DUCK) {
            return;
        }
        // Request audio focus for playback, this registers the afChangeListener
        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        try {
            if (mAudioManager != null) {
                // Asks for full, non-transient focus on the music stream, with this as listener.
                result = mAudioManager.requestAudioFocus(LocalPlayback.this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            // ignored: the request counts as granted below
        }
        // The state becomes FOCUS_GAINED when the request was granted, threw, or there is no
        // AudioManager; a denied request leaves no focus, so the player is paused.
        mAudioFocusState = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? FOCUS_GAINED : FOCUS_NONE;
    }

    public final void abandonAudioFocus() {
        // Only gained focus is abandoned. Ducked focus keeps FOCUS_DUCK, and a refused abandon
        // keeps FOCUS_GAINED.
        if (mAudioFocusState == FOCUS_GAINED && mAudioManager != null) {
            if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusState = FOCUS_NONE;
            }
        }
    }

    @Override
    public void muteTrigger(boolean isMute) {
        if (mMediaPlayer != null) {
            mMediaPlayer.mute(isMute);
        }
    }

    public final void notifyPlaybackStatus(int state) {
        // Expects a non-null callback; callers check mCallback first.
        mCallback.onPlaybackStatusChanged(state);
    }


    /**
     * Requests focus and sets a play request, then applies state without restoring volume. If
     * focus is refused while paused, nothing starts and the request waits for a regain; from a
     * playing state it pauses and clears the request.
     */
    public final void resumeInner() {
        logWithInstanceId(TAG, ">>>resumeInner:" + mMediaPlayer + "," + mAudioFocusState);
        // mAudioFocusState is initialized to FOCUS_NONE
        if (mMediaPlayer != null) {
            mPlayWhenReady = true;
            acquireFocusAndWifiLock();
            configMediaPlayerState(true, false);
        }
    }

    public final void resetPlayerQuietly() {
        mMediaPlayer.reset();
    }

    /**
     * Starts the player without touching mState or mPlayWhenReady; the caller sets the state.
     */
    public void resumeInnerJust() {
        logWithInstanceId(TAG, ">>>resumeInnerJust:" + mMediaPlayer + "," + mAudioFocusState);
        // mAudioFocusState is initialized to FOCUS_NONE
        if (mMediaPlayer != null) {
            acquireFocusAndWifiLock();
            mMediaPlayer.start();
        }
    }

    public void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resetPlayer() {
        mMediaPlayer.reset();
    }

    public void releasePlayer() {
        mMediaPlayer.release();
        // Nulling the field makes the next createPlayerIfNeeded build a new player.
        mMediaPlayer = null;
    }

    @Override
    public void pause() {
        if (mMediaPlayer == null) {
            return;
        }
        pauseWithState(true);
    }

    @Override
    public void resume() {
        resumeInner();
    }


    public void resetVolume() {
        mMediaPlayer.resetVolume();
    }

    public void duckVolume() {
        // A fixed 0.2 on both channels, whatever mVolume is.
        mMediaPlayer.setVolume(VOLUME_DUCKED, VOLUME_DUCKED);
    }

    public void restoreVolume() {
        mMediaPlayer.setVolume(mVolume, mVolume);
    }

    public final void logWithInstanceId(String tag, String content) {
        // The hashCode suffix on the tag tells the log lines of separate instances apart.
        String instanceId = String.valueOf(hashCode());
        PlayerLog.logNormal(tag + ":" + instanceId, content);
    }
}
