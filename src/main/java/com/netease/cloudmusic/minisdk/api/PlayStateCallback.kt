package com.netease.cloudmusic.minisdk.api

import com.netease.cloudmusic.minisdk.model.SdkMusicInfo

/**
 * Both methods default to no-ops, so implementers override only what they need.
 */
interface PlayStateCallback {
    /**
     * 播放状态回调
     * @param state 播放状态值
     */
    fun onStateChange(state: Int) {}

    /**
     * 音乐信息回调
     * @param musicInfo 音乐信息
     */
    fun onMusicInfo(musicInfo: SdkMusicInfo?){}

}
