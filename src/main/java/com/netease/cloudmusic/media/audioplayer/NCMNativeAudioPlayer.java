/*
 * Java side of a native audio player. The first constructor call in a process loads the ffmpeg and
 * ncmaudioplayer libraries through ReLinker and runs the native class init. Each instance then
 * gives native code a weak reference to itself. Native code passes that reference back to
 * onAudioPlayerNativeEvent, which forwards the event to the current listener. After release or
 * native_finalize, a volatile flag makes the four guarded wrappers skip native code.
 */
package com.netease.cloudmusic.media.audioplayer;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import java.io.IOException;
import java.lang.ref.WeakReference;

@SuppressWarnings("ALL")
public class NCMNativeAudioPlayer {
    private static final String TAG = "NCMNativeAudioPlayer";
    /**
     * Set only after both libraries load and _native_init returns, so if any of those steps
     * throws, it stays false and the next constructor tries again.
     */
    private static volatile boolean sIsNativeLoaded = false;

    /**
     * Loads ffmpeg before ncmaudioplayer, then calls _native_init; the flag is written last so it
     * is true only after all three steps finish.
     */
    public static void loadNative(Context context) {
        ReLinker.loadLibrary(context, "ffmpeg");
        ReLinker.loadLibrary(context, "ncmaudioplayer");
        _native_init();
        sIsNativeLoaded = true;
    }

    public long mNativeContext = 0;
    /**
     * Volatile so that a release on one thread is seen by the guarded methods running on other
     * threads.
     */
    private volatile boolean isReleased = false;

    public interface OnAudioPlayerEventLisenter {
        public void onAudioPlayerEvent(int what, int arg1, int arg2, Object obj);
    }

    /**
     * Read by onAudioPlayerNativeEvent on each event; while it is null, events are dropped.
     */
    private OnAudioPlayerEventLisenter mAudioPlayerEventLisenter = null;

    /**
     * Delegates with -1 as the client value.
     */
    public NCMNativeAudioPlayer(Context ctx) {
        this(ctx, -1);
    }

    /**
     * Loads the native libraries only if no earlier call has, then registers a WeakReference so
     * that native code holding it does not keep this player reachable.
     */
    public NCMNativeAudioPlayer(Context ctx, long client) {
        if (!sIsNativeLoaded) {
            loadNative(ctx);
        }
        _native_setup(new WeakReference<NCMNativeAudioPlayer>(this));
    }

    public void SetOnAudioPlayerEventLisenter(OnAudioPlayerEventLisenter lisenter) {
        mAudioPlayerEventLisenter = lisenter;
    }

    //invoked from native
    private static void onAudioPlayerNativeEvent(Object obj_ref, int what, int arg1, int arg2, Object obj) {
        // The reference is the one given to _native_setup; once the player has been collected,
        // get() returns null and the event is ignored.
        NCMNativeAudioPlayer mp = ((WeakReference<NCMNativeAudioPlayer>) obj_ref).get();
        if (mp == null) {
            return;
        }
        // Copied to a local so a listener cleared on another thread between the check and the call
        // cannot cause a null dereference.
        OnAudioPlayerEventLisenter lisenter = mp.mAudioPlayerEventLisenter;
        if (lisenter != null) {
            lisenter.onAudioPlayerEvent(what, arg1, arg2, obj);
        }
    }

    public void release() {
        // Set before the native release so guarded calls made afterwards skip native code.
        isReleased = true;
        _release();
    }

    public void native_finalize() {
        // Sets the same flag as release, so the guarded methods stop even when release was never
        // called.
        isReleased = true; // set for sure
        _native_finalize();
    }

    public void setVolume(float vol) {
        if (!isReleased) {
            _setVolume(vol);
        }
    }

    public void setHeadSetType(int eType) {
        if (!isReleased) {
            _setHeadSetType(eType);
        }
    }

    public void setAudioDeviceType(int type) {
        if (!isReleased) {
            _setAudioDeviceType(type);
        }
    }

    public int getAudioDeviceType() {
        if (!isReleased) {
            return _getAudioDeviceType();
        }
        // A released player reports 0 without calling native code.
        return 0;
    }

    /**
     * The native methods below are called directly and do not check isReleased.
     */
    public native void _release();

    public static final native void _native_init();

    /**
     * Receives the WeakReference that native code later passes back as obj_ref in
     * onAudioPlayerNativeEvent.
     */
    public final native void _native_setup(Object player_this);

    public final native void _native_finalize();

    public native void _setContentWithUrl(String sonUri, int ID) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public native void _setContentWithSourceCustom(Object data, int useDirect) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;;

    public native void _setDataSourceWithUrl(String url) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public native void _setDataSource(Object data) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public native void _enableFloatPCM(boolean isEnable);

    public native void _prepareAsync() throws IllegalStateException;

    public native void _start(boolean resume) throws IllegalStateException;

    public native void _stop() throws IllegalStateException;

    public native int _getCurrentPosition();

    public native int _getDuration();

    public native boolean _isPlaying() throws IllegalStateException;

    public native void _pause(boolean auto) throws IllegalStateException;

    public native void _setAudioBufferLength(long length);

    public native void _reset();

    public native void _setVolume(float vol);

    public native void _setAudioSystemVolume(int streamType, int vol, int value);

    public native void _setPositionNotification(int value);

    public native void _seekTo(int progress) throws IllegalStateException;

    public native void _setAudioStreamType(int streamType) throws IllegalStateException;

    public native void _setAudioEffect(long typeStr);

    public native void _setAudioListener(long typeStr);

    public native int _getAudioSessionId();

    public native void _setAudioPauseFadeTime(long time);

    public native void _setAudioStartFadeTime(long time);

    public native void _setAudioCrossFadeTime(long time);

    public native void _setPlaybackCacheParams(double watermark, double startBuffer, double limitBuffer, double bitrate);

    public native void _setGetPlayedTimeType(int timeType);

    public native int _getPlayedTime(String secKey);

    public native int _getPlayedTimeWithSpeed(String secKey);

    public native int _getPlayState() throws IllegalStateException;

    public native void _setBlackCodecIds(int[] codes);

    public native void _addCodecParams(int codecId, String key, long value);

    public native void _delCodecParams(int codecId, String key);

    public native void _setHeadSetType(int eType);

    public native void _setAudioDeviceType(int type);

    public native int _getAudioDeviceType();

    public native boolean _isBuffering();

    public native boolean _setPlaySpeed(double speed);

    /**
     * Static, so this and _discardUSBDevice act without any player instance.
     */
    public static native void _useUSBDevice(int id);

    public static native void _discardUSBDevice();
}
