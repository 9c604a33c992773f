/*
 * Receives the current music info, which may be null, together with an integer play state.
 */
package com.netease.cloudmusic.minisdk.api

import com.netease.cloudmusic.minisdk.model.SdkMusicInfo

interface OnGetPlayStateListener {
    fun onGetPlayState(musicInfo: SdkMusicInfo?, state: Int)
}
