/*
 * Wraps NCMNativeAudioPlayer behind IAudioPlayer. Control calls such as setDataSource,
 * prepareAsync, start, pause, seekTo, stop, reset and release go straight to the native player,
 * while a partial wake lock is held from start until pause, stop or release. Native events reach a
 * listener that re-posts each one as a Message to EventHandler, so every IAudioPlayerCallback
 * notification runs on the looper chosen in the constructor. The codes and state kept here
 * (mStatus, mSubCode, mCurrentVolume, isMute) are read and written by both the control methods and
 * that handler, and setAudioCallback must be called before events are delivered or they are
 * dropped silently.
 */
package com.netease.cloudmusic.mini.player.ncm;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.netease.cloudmusic.media.audioplayer.NCMNativeAudioPlayer;
import com.netease.cloudmusic.mini.player.core.CoreAudioPlayerConst;
import com.netease.cloudmusic.mini.player.core.IAudioPlayer;
import com.netease.cloudmusic.mini.player.core.IAudioPlayerCallback;
import com.netease.cloudmusic.mini.player.log.DefaultAudioPlayerLogger;
import com.netease.cloudmusic.mini.player.log.IAudioPlayerLogger;
import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

import java.io.IOException;

public class NCMAudioPlayer implements IAudioPlayer {
    private static final String TAG = "NCMAudioPlayer";
    /**
     * Static, so every player instance logs through the same logger.
     */
    private static IAudioPlayerLogger sLogger = DefaultAudioPlayerLogger.INSTANCE;
    private NCMNativeAudioPlayer mNativeAudioPlayer;

    private IBaseDataSource mDataSource;
    private IBaseDataSource mPreloadDataSource;
    private Handler playerBlockHandler;
    private HandlerThread playerBlockDetector;
    private EventHandler mEventHandler;
    /**
     * Only logged in handleMessageInner; the liveness check there reads the native player's own
     * mNativeContext instead.
     */
    private long mNativeContext = 0;

    /**
     * Created in the constructor by setWakeMode and never null afterwards, which stayAwake relies
     * on.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private IAudioPlayerCallback mAudioPlayerCallback = null;
    /**
     * Defaults to -1; abortReadByClient does anything only when this is exactly 0.
     */
    private long abFlag = -1;

    // audio player status
    public static final int MEDIA_STATUS_IDLE = 0x0001;
    public static final int MEDIA_STATUS_INITIALIZED = 0x0002;
    public static final int MEDIA_STATUS_PREPARING = 0x0003;
    public static final int MEDIA_STATUS_PREPARED = 0x0004;
    public static final int MEDIA_STATUS_PLAYING = 0x0005;
    public static final int MEDIA_STATUS_PAUSE = 0x0006;
    public static final int MEDIA_STATUS_EOS = 0x0007;
    public static final int MEDIA_STATUS_STOPPED = 0x0008;
    public static final int MEDIA_STATUS_ERROR = 0x0009;


    /**
     * Message "what" codes sent by the native listener and switched on in handleMessageInner;
     * codes without a case there, such as MEDIA_PREPARED and MEDIA_BUFFERING_UPDATE, fall through
     * to the default branch and onMsgInfo.
     */
    public static final int MEDIA_PREPARED = 0x0001;
    private static final int MEDIA_PLAY_COMPLETED = 0x0002;
    private static final int MEDIA_BUFFERING_UPDATE = 0x0003;
    private static final int MEDIA_SEEK_COMPLETED = 0x0004;
    private static final int MEDIA_FIRST_FRAME = 0x0005;
    private static final int MEDIA_AUDIO_FORMAT = 0x0006;
    private static final int MEDIA_AUDIO_DRUATION = 0x0007;

    private static final int MEDIA_PLAY_ERROR = 0x0064;
    private static final int MEDIA_BUFFERING_INFO = 0x00C8;

    private static final int MEDIA_BUFFERING_STATUS = 0x02BC;
    private static final int MEDIA_STATUS_CHANGED = 0x012C;

    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    private static final int MEDIA_TRACK_CHANGE = 0x03E8;
    private boolean isMute = false;

    // error status
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_FORMAT_NOTSUPPORT = -1005;
    public static final int MEDIA_HARDWARE_ERROR = -1006;
    public static final int MEDIA_ERROR_AUDIOFOCUS_FAIL = -1007;
    public static final int MEDIA_ERROR_DLNA = -1008;


    /**
     * Native error codes carried in arg1 of MEDIA_PLAY_ERROR; the handler maps the IO error to
     * MEDIA_ERROR_IO, the device error to MEDIA_HARDWARE_ERROR, the stream, codec and seek errors
     * to MEDIA_FORMAT_NOTSUPPORT, and leaves the rest as MEDIA_ERROR_UNKNOWN.
     */
    private static final int kAudioPlayerIOError = 1;
    private static final int kAudioPlayerUnSupportStreamFormat = 2;
    private static final int kAudioPlayerUnkownOpenStreamError = 3;
    private static final int kAudioPlayerNoAudioStreamInfo = 4;
    private static final int kAudioPlayerUnSupportAuidoCodec = 5;
    private static final int kAudioPlayerOpenAudioCodecError = 6;
    private static final int kAudioPlayerSeekUnkownError = 7;

    private static final int kAudioPlayerAudioDeviceError = 9;
    private static final int kAudioPlayerAudioDecodeUnkown = 10;
    private static final int kAudioPlayerUnkown = 11;
    private static final int kAudioPlayerErrorState = 12;
    private static final int kAudioPlayerErrorDuration = 13;
    private static final int kAudioPlayerErrorSwr = 14;
    private static final int kAudioPlayerErrorIORead = 15;
    private static final int kAudioPlayerErrorNoMemory = 16;
    private static final int kAudioPlayerErrorFilePath = 17;
    private static final int kAudioPlayerEOS = 18;
    private static final int kAudioPlayerBufferEmpty = 19;
    private static final int kAudioPlayerAudioFormatChanged = 20;
    private static final int kAudioPlayerPreLoadErrorState = 21;
    private static final int kAudioPlayerPreLoadCancel = 22;



    /**
     * Flag values for the content setters; setPreloadDataSource passes the literal 1, the same
     * value as kAudioPlayerFlagGapless.
     */
    public static final int kAudioPlayerFlagNone = 0x0;
    public static final int kAudioPlayerFlagGapless = 0x1;
    public static final int kAudioPlayerFlagCrossFade = 0x2;

    /**
     * Written only by the MEDIA_STATUS_CHANGED case; start(true) and stop(true) report statuses to
     * the callback without changing this field.
     */
    private int mStatus = MEDIA_STATUS_IDLE;
    /**
     * Held until the next error is dispatched; onErrorDispatch sends it and then clears it.
     */
    private int mSubCode = 0;

    /**
     * Does nothing but log and post, so native events are handled on EventHandler's looper; when
     * no handler exists the event is discarded.
     */
    private NCMNativeAudioPlayer.OnAudioPlayerEventLisenter mOnAudioPlayerEventLisenter = new NCMNativeAudioPlayer.OnAudioPlayerEventLisenter() {
        @Override
        public void onAudioPlayerEvent(int what, int arg1, int arg2, Object obj) {
            if (mEventHandler != null) {
                sLogger.logNormal(TAG, "onAudioPlayerEvent:"+what+","+arg1+","+arg2+","+obj);
                Message msg = mEventHandler.obtainMessage(what, arg1, arg2, obj);
                mEventHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Last clamped volume accepted by setVolume; starts at 0, which mute(false) treats as full
     * volume.
     */
    private float mCurrentVolume;
    /**
     * Delay in milliseconds before the block message fires during reset; 5000 unless
     * setBlockDetectThreshold changes it.
     */
    private int blockDetectThreshold = 5 * 1000;


    /**
     * Uses abFlag -1, so abortReadByClient stays inactive for players built this way.
     */
    public NCMAudioPlayer(Context context) {
        this(context, -1);
    }

    /**
     * Order matters: the listener is attached before the event handler exists, but events that
     * arrive while mEventHandler is still null are dropped by the listener's null check.
     */
    public NCMAudioPlayer(Context context, long abFlag) {
        mNativeAudioPlayer = new NCMNativeAudioPlayer(context, abFlag);
        mNativeAudioPlayer.SetOnAudioPlayerEventLisenter(mOnAudioPlayerEventLisenter);

        // Callbacks run on the constructing thread's looper when it has one, else on the main
        // looper; building on a plain worker thread therefore routes callbacks to the main thread.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // Creates the lock without acquiring it; start() is what acquires it.
        setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        // Float PCM output is turned on only from API level 23.
        if (Build.VERSION.SDK_INT >= 23) {
            enableFloatPCM(true);
        }
        this.abFlag = abFlag;
        // Each instance starts its own detector thread, which is used only for the 505 block
        // message and quit by release().
        if(playerBlockDetector == null){
            playerBlockDetector = new HandlerThread("NeteaseAudioPlayerDetectThread");
            playerBlockDetector.start();
            // reports a block when reset() does not return within blockDetectThreshold
            playerBlockHandler = new Handler(playerBlockDetector.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Only the block message is acted on; returning false leaves other messages to
                    // the default Handler handling.
                    if(message.what == CoreAudioPlayerConst.MEDIA_PLAYER_BLOCKED_CLIENT){
                        if(mAudioPlayerCallback != null){
                            mAudioPlayerCallback.onBlocked(CoreAudioPlayerConst.MEDIA_PLAYER_BLOCKED_CLIENT, 0,0);
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;

        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, NCMAudioPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void setBlackCodecIds(int[] ids) {
        mNativeAudioPlayer._setBlackCodecIds(ids);
    }

    /**
     * The isHeld checks make repeated start or pause calls harmless, since acquire and release
     * only run on a state change.
     */
    private void stayAwake(boolean awake) {
        if (awake && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } else if (!awake && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    @Deprecated
    public void setVolume(float leftVolume, float rightVolume) {
        setVolume(leftVolume);
    }

    @Override
    public void setVolume(float volume) {
        if (isMute) return;
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }

        if (volume == 0f || volume == 1.0f || volume == 0.1f || volume == 0.2f || volume == 0.95f) {
            sLogger.logProcedure(TAG, "setVolume", sLogger.keyVals("volume", volume));
        }
        mNativeAudioPlayer._setVolume(volume);
        mCurrentVolume = volume;
    }

    @Override
    public void mute(boolean isMute) {
        this.isMute = isMute;
        if(isMute) {
            mNativeAudioPlayer._setVolume(0f);
        }else{
            float volume = mCurrentVolume == 0.0f ? 1.0f : mCurrentVolume;
            mNativeAudioPlayer._setVolume(volume);
        }
    }

    @Override
    public boolean isMute() {
        return isMute;
    }

    @Override
    public void setPlaySpeed(float speed) {
        if (speed < 0.5f) {
            speed = 0.5f;
        }
        if (speed > 2.0f) {
            speed = 2.0f;
        }
        mNativeAudioPlayer._setPlaySpeed(speed);
    }

    public void setAudioBufferLength(long length) {
        mNativeAudioPlayer._setAudioBufferLength(length);
    }

    @Override
    public void setPauseFadeTime(long fadeTime) {
        mNativeAudioPlayer._setAudioPauseFadeTime(fadeTime);
    }

    @Override
    public void setStartFadeTime(long fadeTime) {
        mNativeAudioPlayer._setAudioStartFadeTime(fadeTime);
    }

    @Override
    public void enableFloatPCM(boolean enable) {
        mNativeAudioPlayer._enableFloatPCM(enable);
    }

    @Override
    public float getVolume() {
        return mCurrentVolume;
    }

    @Override
    public void resetVolume() {
        // Goes through setVolume, so it has no effect while muted; setMinVolume below behaves the
        // same.
        setVolume(1.0f, 1.0f);
    }

    @Override
    public void setMinVolume() {
        setVolume(0.1f, 0.1f);
    }

    @Override
    public void setAudioStreamType(int type) {
        mNativeAudioPlayer._setAudioStreamType(type);
    }

    @Override
    public void setAudioEffect(long effectId) {
        sLogger.logProcedure(TAG, "native setAudioEffect", sLogger.keyVals("audioEffect", effectId));
        mNativeAudioPlayer._setAudioEffect(effectId);
    }

    @Override
    public void setAudioListener(long flag) {
        mNativeAudioPlayer._setAudioListener(flag);
    }

    @Override
    public void setPositionNotification(int milliSeconds) {
        mNativeAudioPlayer._setPositionNotification(milliSeconds);
    }

    /**
     * @param subCode passed as the sub code with the next onError callback,
     *                then reset to 0.
     */
    @Override
    public void setSubErrorCode(int subCode) {
        mSubCode = subCode;
    }

    @Override
    public void setPlaybackCacheParams(double first_buffer_duration, double low_buffer_duration, double high_buffer_duration, double max_buffer_duration) {
        mNativeAudioPlayer._setPlaybackCacheParams(first_buffer_duration, low_buffer_duration, high_buffer_duration, max_buffer_duration);
    }

    public void setDataSourceWithUrl(String url) throws IOException {
        mNativeAudioPlayer._setDataSourceWithUrl(url);
    }

    @Override
    public int getAudioPlayerState() {
        return mNativeAudioPlayer._getPlayState();
    }

    @Override
    public void setAudioCallback(IAudioPlayerCallback audioCallback) {
        mAudioPlayerCallback = audioCallback;
    }

    @Override
    public void setDataSource(IBaseDataSource dataSource) throws IOException {
        sLogger.logProcedure(TAG, "native setDataSource", null);
        mDataSource = dataSource;
        mNativeAudioPlayer._setDataSource(mDataSource);
    }

    /**
     * Sets the data source used for preloading the next audio stream.
     *
     * @param sourceProxy the data source to preload
     * @throws IOException if the native player fails to open the source
     */
    @Override
    public void setPreloadDataSource(IBaseDataSource sourceProxy) throws IOException {
        // Goes through setContentWithSourceCustom with flag 1, so the source becomes
        // mPreloadDataSource.
        sLogger.logProcedure(TAG, "native setPreloadDataSource", null);
        setContentWithSourceCustom(sourceProxy, 1);
    }

    public void setContentWithUrl(String pathOrUrl, int flag) throws IOException {
        sLogger.logProcedure(TAG, "native setContentWithUrl", null);
        mNativeAudioPlayer._setContentWithUrl(pathOrUrl, flag);
    }

    /**
     * mPreloadDataSource is replaced before the native call, so it holds the new source even when
     * the native call throws.
     */
    public void setContentWithSourceCustom(IBaseDataSource sourceProxy, int flag) throws IOException {
        sLogger.logProcedure(TAG, "native setContentWithSourceCustom", null);
        mPreloadDataSource = sourceProxy;
        mNativeAudioPlayer._setContentWithSourceCustom(mPreloadDataSource, flag);
    }

    @Override
    public IBaseDataSource getDataSource() {
        return mDataSource;
    }

    @Override
    public IBaseDataSource getPreloadDataSource() {
        return mPreloadDataSource;
    }

    @Override
    public void setBlockDetectThreshold(int threshold) {
        blockDetectThreshold = threshold;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        mNativeAudioPlayer._prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        // The wake lock is taken before the native start so the CPU stays awake from the first
        // frame.
        stayAwake(true);
        mNativeAudioPlayer._start(false);
        sLogger.logProcedure(TAG, "native start", null);
    }

    @Override
    public void start(boolean isPreLoad) throws IllegalStateException {
        stayAwake(true);
        mNativeAudioPlayer._start(false);
        if (isPreLoad){
            setPlayerStatus(MEDIA_STATUS_PAUSE);
        }
        sLogger.logProcedure(TAG, "native start", null);
    }

    @Override
    public void pause() {
        pause(false);
        sLogger.logProcedure(TAG, "native pause", null);
    }

    @Override
    public void pause(boolean withFade) throws IllegalStateException {
        stayAwake(false);
        mNativeAudioPlayer._pause(withFade);
    }

    @Override
    public void stop(boolean notifyStopped) throws IllegalStateException {
        abortReadByClient("stop");
        stayAwake(false);
        mNativeAudioPlayer._stop();
        // Only when notifyStopped is true does the callback get MEDIA_STATUS_STOPPED. The native
        // stop runs either way.
        if(notifyStopped){
            setPlayerStatus(MEDIA_STATUS_STOPPED);
        }
        sLogger.logProcedure(TAG, "native stop", null);
    }

    @Override
    public void stop() throws IllegalStateException {
        abortReadByClient("stop");
        stayAwake(false);
        mNativeAudioPlayer._stop();
        sLogger.logProcedure(TAG, "native stop", null);
    }

    /**
     * Calls the callback synchronously on the caller's thread, not through EventHandler, and does
     * not update mStatus.
     */
    private void setPlayerStatus(int status){
        if(mAudioPlayerCallback != null){
            mAudioPlayerCallback.onPlayerStatusChanged(NCMAudioPlayer.this, status);
        }
    }

    /**
     * With abFlag 0, pending reads on both the current and preload sources are aborted before the
     * native stop, reset or seek runs; the action string only labels the log entry.
     */
    private void abortReadByClient(String action) {
        if (abFlag == 0L) {
            sLogger.logProcedure(TAG, "abortReadByClient", sLogger.keyVals("source", action));
            if (mDataSource != null){
                mDataSource.abortRead();
            }
            if (mPreloadDataSource != null) mPreloadDataSource.abortRead();
        }
    }

    @Override
    public void reset() {
        abortReadByClient("reset");
        if(playerBlockHandler != null) {
            playerBlockHandler.sendEmptyMessageDelayed(CoreAudioPlayerConst.MEDIA_PLAYER_BLOCKED_CLIENT, blockDetectThreshold);
        }
        mNativeAudioPlayer._reset();
        if(playerBlockHandler != null) {
            playerBlockHandler.removeMessages(CoreAudioPlayerConst.MEDIA_PLAYER_BLOCKED_CLIENT);
        }
        mEventHandler.removeMessages(MEDIA_SEEK_COMPLETED);
        sLogger.logProcedure(TAG, "native reset", null);
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        abortReadByClient("seek");
        mNativeAudioPlayer._seekTo(msec);
        sLogger.logProcedure(TAG, "native seekTo", sLogger.keyVals("time (ms)", msec));
    }

    @Override
    public boolean isPlaying() throws IllegalStateException {
        return mNativeAudioPlayer._isPlaying();
    }

    @Override
    public boolean isPreparing() throws IllegalStateException {
        // True only when the native play state equals MEDIA_STATUS_PREPARING; mStatus is not
        // consulted.
        return mNativeAudioPlayer._getPlayState() == MEDIA_STATUS_PREPARING;
    }

    @Override
    public int getAudioSessionId() {
        return mNativeAudioPlayer._getAudioSessionId();
    }

    @Override
    public boolean isBuffering() {
        return mNativeAudioPlayer._isBuffering();
    }

    @Override
    public int getDuration() {
        return mNativeAudioPlayer._getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mNativeAudioPlayer._getCurrentPosition();
    }

    @Override
    public int getPlayedTime(String pathOrUrl) {
        return mNativeAudioPlayer._getPlayedTime(pathOrUrl);
    }

    @Override
    public int getPlayedTimeWithSpeed(String pathOrUrl) {
        return mNativeAudioPlayer._getPlayedTimeWithSpeed(pathOrUrl);
    }

    @Override
    public void release() {
        stayAwake(false);
        mNativeAudioPlayer._release();
        if (playerBlockDetector != null) {
            playerBlockDetector.quit();
        }
        sLogger.logProcedure(TAG, "native release", null);
    }

    @Override
    protected void finalize() throws Throwable{
        super.finalize();
        mNativeAudioPlayer._native_finalize();
        sLogger.logProcedure(TAG, "native finalize", null);

    }


    @SuppressWarnings("rawtypes")
    private class EventHandler extends Handler {
        private NCMAudioPlayer mMediaPlayer;

        public EventHandler(NCMAudioPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override

        public void handleMessage(Message msg) {
            try {
                handleMessageInner(msg);
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Events arriving after the native player's context has dropped to 0 are logged and
         * discarded without reaching the callback.
         */
        private void handleMessageInner(Message msg) {
            sLogger.logProcedure(TAG, "handleMessageInner");
            if (mMediaPlayer.mNativeAudioPlayer.mNativeContext == 0) {
                sLogger.logAbnormal(TAG, "mediaPlayer went away with unhandled events ");
                return;
            }
            sLogger.logProcedure(TAG, "handleMessage2 ",
                    sLogger.keyVals("mMediaPlayer.mNativeContext", mMediaPlayer.mNativeContext, "msg.what", msg.what, "msg.arg1", msg.arg1, "msg.arg2", msg.arg2, "msg.obj", msg.obj));

            int mediaError;
            switch (msg.what) {
                case MEDIA_FIRST_FRAME:
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onFirstFrame(mMediaPlayer);
                    }
                    break;
                // The obj's string form, or an empty string when obj is null, is parsed with
                // Long.valueOf and passed to onTrackChanged.
                case MEDIA_TRACK_CHANGE:
                    sLogger.logProcedure(TAG, "handleMessage MEDIA_TRACK_CHANGE",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null) {
                        String pathOrUrl = "";
                        try {
                            pathOrUrl = (msg.obj != null ? msg.obj.toString() : "");
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                        mAudioPlayerCallback.onTrackChanged(mMediaPlayer, Long.valueOf(pathOrUrl));
                    }
                    break;
                case MEDIA_BUFFERING_STATUS:
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onBufferingUpdate(mMediaPlayer, msg.arg1);
                    }
                    break;
                case MEDIA_PLAY_COMPLETED:
                    sLogger.logStage(TAG, "handleMessage MEDIA_PLAY_COMPLETED",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onCompletion(mMediaPlayer);
                    }
                    break;
                // Example: arg1 equal to kAudioPlayerSeekUnkownError yields
                // MEDIA_FORMAT_NOTSUPPORT, while kAudioPlayerErrorIORead matches no branch and
                // stays MEDIA_ERROR_UNKNOWN. The native code goes along as errorCode, and a
                // decode-unknown error whose arg2 equals the native block code also triggers
                // onBlocked with the literal 100.
                case MEDIA_PLAY_ERROR:
                    mediaError = MEDIA_ERROR_UNKNOWN;
                    sLogger.logAbnormal(TAG, "handleMessage MEDIA_PLAY_ERROR",
                            sLogger.keyVals("error", msg.arg1, "arg1", msg.arg1, "arg2", msg.arg2, "currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null) {
                        if (msg.arg1 == kAudioPlayerIOError) {
                            mediaError = MEDIA_ERROR_IO;
                        } else if (msg.arg1 == kAudioPlayerAudioDeviceError) {
                            mediaError = MEDIA_HARDWARE_ERROR;
                        } else if (msg.arg1 == kAudioPlayerUnSupportStreamFormat || msg.arg1 == kAudioPlayerUnkownOpenStreamError
                                || msg.arg1 == kAudioPlayerNoAudioStreamInfo || msg.arg1 == kAudioPlayerUnSupportAuidoCodec
                                || msg.arg1 == kAudioPlayerOpenAudioCodecError || msg.arg1 == kAudioPlayerSeekUnkownError) {
                            mediaError = MEDIA_FORMAT_NOTSUPPORT;
                        }
                        onErrorDispatch(mMediaPlayer, mediaError, msg.arg1);
                        if(msg.arg1 == kAudioPlayerAudioDecodeUnkown && msg.arg2 == CoreAudioPlayerConst.MEDIA_PLAYER_BLOCKED_NATIVE_ERROR_CODE){
                            mAudioPlayerCallback.onBlocked(100, msg.arg1, msg.arg2);
                        }
                    }

                    break;
                // arg1 (buffering start or end style info) and arg2 are forwarded unchanged to
                // onInfo.
                case MEDIA_BUFFERING_INFO:
                    int bufferingStatus = msg.arg1;
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onInfo(mMediaPlayer, bufferingStatus, msg.arg2);
                    }
                    break;
                // mStatus takes every reported status, but only MEDIA_STATUS_PREPARED produces a
                // callback, onPrepared.
                case MEDIA_STATUS_CHANGED:
                    sLogger.logStage(TAG, "handleMessage MEDIA_STATUS_CHANGED",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    mStatus = msg.arg1;
                    if (mStatus == MEDIA_STATUS_PREPARED && mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onPrepared(mMediaPlayer);
                    }
                    break;
                case MEDIA_SEEK_COMPLETED:
                    sLogger.logProcedure(TAG, "handleMessage MEDIA_SEEK_COMPLETED",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onSeekComplete(mMediaPlayer);
                    }
                    break;
                case MEDIA_AUDIO_FORMAT:
                    sLogger.logProcedure(TAG, "handleMessage MEDIA_AUDIO_FORMAT",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onAudioFrameChanged(mMediaPlayer,msg.arg1, msg.arg2);
                    }
                    break;
                case MEDIA_AUDIO_DRUATION:
                    sLogger.logProcedure(TAG, "handleMessage MEDIA_AUDIO_DRUATION",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null){
                        mAudioPlayerCallback.onDurationUpdate(mMediaPlayer, msg.arg1);
                    }
                    break;
                // arg1 is widened to long and passed as the third argument, with 0 as the second.
                case CoreAudioPlayerConst.MEDIA_POSITION_CHANGED: // position changed
                    sLogger.logProcedure(TAG, "handleMessage MEDIA_POSITION_CHANGED",
                            sLogger.keyVals("volume", getVolume()));
                    long timePlayed = msg.arg1;
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onPositionChanged(mMediaPlayer, 0, timePlayed);
                    }
                    break;
                // Unlisted codes forward only arg1 and arg2; the what code itself is not passed to
                // onMsgInfo.
                default:
                    sLogger.logProcedure(TAG, "handleMessage default MEDIA_INFO",
                            sLogger.keyVals("currentPosition", getCurrentPosition(), "volume", getVolume()));
                    if (mAudioPlayerCallback != null) {
                        mAudioPlayerCallback.onMsgInfo(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    break;
            }
        }
    }

    /**
     * Forwards an error to the callback together with the pending sub code.
     *
     * @param player      the player reporting the error.
     * @param why         the mapped error code.
     * @param errorCode   the native error code
     */
    private void onErrorDispatch(NCMAudioPlayer player, int why, int errorCode) {
        mAudioPlayerCallback.onError(player, why, mSubCode, errorCode);
        // consume the sub code
        mSubCode = 0;
    }

    /**
     * The tag adds this instance's hashCode so log lines from several players can be told apart.
     */
    private void log(String methodName, String message) {
        String tag = methodName + ":" + hashCode();
        sLogger.logNormal(tag, message);
    }

    @Override
    public void setGetPlayedTimeType(int type) {
        mNativeAudioPlayer._setGetPlayedTimeType(type);
    }
}
