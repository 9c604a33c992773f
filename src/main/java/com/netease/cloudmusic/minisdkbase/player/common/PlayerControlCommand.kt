/*
 * Integer command codes to play or pause, spaced a hundred apart.
 */
package com.netease.cloudmusic.minisdkbase.player.common

object PlayerControlCommand {
    /**
     * 开始播放
     */
    const val COMMAND_PLAY = 100

    /**
     * 暂停播放
     */
    const val COMMAND_PAUSE = 200
}
