/*
 * Integer player state codes; PLAYING and PAUSE reuse 100 and 200 from the play and pause
 * commands.
 */
package com.netease.cloudmusic.minisdkbase.player.common

object PlayerState {

    /**
     * 播放器闲置
     */
    const val STATE_IDLE = 0

    /**
     * 播放
     */
    const val STATE_PLAYING = 100

    /**
     * 暂停
     */
    const val STATE_PAUSE = 200

    /**
     * 停止
     */
    const val STATE_STOP = 300
}
