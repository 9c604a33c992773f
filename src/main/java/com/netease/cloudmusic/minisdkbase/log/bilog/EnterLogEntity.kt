package com.netease.cloudmusic.minisdkbase.log.bilog

import com.netease.cloudmusic.mini.common.INoProguard

/**
 * Each field takes one of the companion constants below; logintype uses 0 for logged out and 1 for
 * logged in rather than a boolean.
 */
data class EnterLogEntity(
    val resourcetype: String, // required, 绑定资源类型, (str): "song" 歌曲
    var playtype: String,     // required, 播放状态, (str): pause 暂停, play 播放
    var logintype: Int,       // required, 登录状态, (int): 0 未登录 1 已登录
    var actiontype: String,   // required, 点击行为, (str): click 点击 impress 展示
    var resourceid: String,   // required, 资源ID, (str)
) : INoProguard {
    companion object {
        const val ENTER_RESOURCE_TYPE_SONG = "song"

        const val ENTER_PLAY_TYPE_PAUSE = "pause"

        const val ENTER_PLAY_TYPE_PLAY = "play"

        const val ENTER_LOGIN_TYPE_UN_LOGGING = 0

        const val ENTER_LOGIN_TYPE_LOGGING = 1

        const val ENTER_ACTION_TYPE_CLICK = "click"

        const val ENTER_ACTION_TYPE_IMPRESS = "impress"
    }
}
