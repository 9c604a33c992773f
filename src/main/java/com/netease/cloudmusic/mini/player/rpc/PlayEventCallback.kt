/*
 * Listener for playback events: song, next-song and switch changes, preparation, buffering,
 * seeking, progress, state, mode, rate, playlist changes and errors.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.minisdkbase.player.common.PlayMode

interface PlayEventCallback {

    fun onSongChange(rpcSong: RpcSong?)

    fun onSeekComplete(pos: Int, songId: String?)

    fun onPrepared(rpcSong: RpcSong?)

    fun onBufferChange(songId: String?, progress: Float)

    fun onPlayListChanged()

    fun onPlayError(errorCode: Int, errorMessage: String?, musicId: String?, byUser: Boolean)
    fun onProgressChange(progress: Long)
    fun onPlayStateChange(playState: PlayState?)

    fun onModeChange(playMode: PlayMode?)

    fun onRateChanged(rate: Float)

    fun onNextSongChange(rpcSong: RpcSong?)

    fun onSongSwitch(rpcSong: RpcSong?)
}
