/*
 * Receives player state codes and track info; both methods default to no-ops.
 */
package com.netease.cloudmusic.minisdkbase.init

import com.netease.cloudmusic.mini.player.meta.MusicInfo

interface InternalPlayStateCallback {

    fun onStateChange(state: Int){}

    fun onMusicInfo(musicInfo: MusicInfo?){}

}
