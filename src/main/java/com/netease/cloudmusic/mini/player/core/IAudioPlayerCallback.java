/*
 * Receives events from an IAudioPlayer, which most methods get as mp. Only the first seven
 * methods, through onTrackChanged, lack default bodies, so implementers must write just those.
 */
package com.netease.cloudmusic.mini.player.core;

public interface IAudioPlayerCallback {
    void onCompletion(IAudioPlayer mp);

    boolean onError(IAudioPlayer mp, int what, int extra, int subCode);

    /**
     * Unlike the other events, onBlocked receives no player reference, only the codes.
     */
    void onBlocked(int what, int extra, int subCode);

    boolean onInfo(IAudioPlayer mp, int info, int extra);

    void onSeekComplete(IAudioPlayer mp);

    void onPrepared(IAudioPlayer mp);

    void onTrackChanged(IAudioPlayer mp, long nIndex);

    default void onBufferingUpdate(IAudioPlayer mp, int percent) {
    }

    default void onAudioFrameChanged(IAudioPlayer mp, int frameIndex, int duration) {

    }

    default void onDurationUpdate(IAudioPlayer mp, int duration) {

    }

    default void onFirstFrame(IAudioPlayer mp) {

    }

    /**
     * Returns false unless overridden, like the boolean answers onError and onInfo give back.
     */
    default boolean onMsgInfo(IAudioPlayer mp, int what, int extra) {
        return false;
    }

    default void onPositionChanged(IAudioPlayer mp, long currentPositionMs, long durationMs) {

    }

    default void onPlayerStatusChanged(IAudioPlayer mp, int playerStatus) {

    }
}
