/*
 * Contract for driving a player. It reads the current, next and previous songs, state, type and
 * progress. It sets mode and rate, starts songs or resources with PlayBaseParams, and controls
 * play, pause, skip, stop and seek.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.minisdkbase.player.common.PlayMode

interface IRPCPlayManager {
    var playerMode: PlayMode
    var playerRate: Float
    val currentSong: RpcSong?
    val nextSong: RpcSong?
    val currentPlayerType: PlayerType?
    val previousSong: RpcSong?
    val playerState: PlayState?
    val playerProgress: Long

    fun playResources(resource: Long, resourceType: ResourceType, playBaseParams: PlayBaseParams)

    /**
     * songIndex defaults to 0, the first id in songIds.
     */
    fun playSongs(songIds: List<Long>, songIndex: Int = 0, playBaseParams: PlayBaseParams)

    fun switchPlayerIfNeededAndAddToPlaylist(
        songIds: List<Long>,
        songIndex: Int = 0,
        playBaseParams: PlayBaseParams
    )

    fun playerPlay()
    fun playerPause()
    fun playerNextSong()
    fun playerPreviousSong()

    fun playerStop()

    fun playerSeek(progress: Long)
}
