/*
 * Playback hooks to report a song's sub error code and to toggle muting.
 */
package com.netease.cloudmusic.mini.player.playback;

/**
 * 音乐播放提供的音乐播放相关信息的接口
 */
public interface IMusicPlayback {

    void performSetSubErrorCode(long songId, int mainCode, int subError);

    void muteTrigger(boolean shouldMute);
}
