/*
 * Declares the contract a core audio player implements. Callers set a data source and an optional
 * preload source, call prepareAsync, and then drive playback with start, pause, seekTo and stop.
 * Getters report position, duration, state and played time. Several methods have default bodies so
 * that implementers can leave them out.
 */
package com.netease.cloudmusic.mini.player.core;

import android.content.Context;

import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

import java.io.IOException;

/**
 * Core player interface, supports {@link #pause(boolean)} and {@link #start(boolean)}.
 */
public interface IAudioPlayer {
    void setDataSource(IBaseDataSource dataSource) throws IOException;

    IBaseDataSource getDataSource();

    void setPreloadDataSource(IBaseDataSource dataSource) throws IOException;

    IBaseDataSource getPreloadDataSource();

    // if set to true, keep stream as float for audioEffect
    void enableFloatPCM(boolean enable);

    // set stream type for audiofocus when init player.
    void setAudioStreamType(int streamType);

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    /**
     * Drops withFade and calls start(), so an implementation that does not override this starts
     * with no fade; stop(boolean) below behaves the same way.
     */
    default void start(boolean withFade) throws IllegalStateException {
        start();
    }

    void pause();

    /**
     * Unlike start and stop, the fading pause has no default body, so every implementation must
     * supply it.
     */
    void pause(boolean withFade) throws IllegalStateException;

    void stop() throws IllegalStateException;

    default void stop(boolean withFade) throws IllegalStateException {
        stop();
    }

    void setBlackCodecIds(int[] blackList);

    void reset();

    // once call this method, you must recreate this object
    void release();

    void seekTo(int msec) throws IllegalStateException;

    int getCurrentPosition();

    int getDuration();

    int getAudioPlayerState();

    boolean isPlaying() throws IllegalStateException;

    boolean isPreparing() throws IllegalStateException;

    int getAudioSessionId();

    void setPositionNotification(int interval);

    void setVolume(float volume);

    /**
     * Passes left to setVolume(float) and ignores right; for example setVolume(0.2f, 0.8f) ends as
     * setVolume(0.2f).
     */
    @Deprecated
    default void setVolume(float left, float right) {
        setVolume(left);
    }

    float getVolume();

    void setMinVolume();

    void resetVolume();

    void setSubErrorCode(int subErrorCode);

    void setAudioListener(long listenerId);

    void setAudioEffect(long effectId);

    // mute/unmute current play stream.
    void mute(boolean mute);

    boolean isMute();

    boolean isBuffering();

    void setPlaySpeed(float speed);

    void setWakeMode(Context context, int mode);

    void setBlockDetectThreshold(int threshold);

    /**
     * The default ignores the callback, so an implementation that does not override it reports no
     * events.
     */
    default void setAudioCallback(IAudioPlayerCallback audioCallback) {

    }

    /**
     * Both fade time setters do nothing by default, so fade times only take effect in
     * implementations that override them.
     */
    default void setPauseFadeTime(long fadeTime) {
        // Do nothing
    }

    default void setStartFadeTime(long fadeTime) {
        // Do nothing
    }

    int getPlayedTime(String songMediaUri);

    int getPlayedTimeWithSpeed(String songMediaUri);

    /**
     * This setter and setPlaybackCacheParams are no-ops unless overridden, and the interface fixes
     * no unit for the cache sizes.
     */
    default void setGetPlayedTimeType(int type) {

    }

    default void setPlaybackCacheParams(double cacheSize, double readSize, double seekSize, double restartSize) {

    }

}
