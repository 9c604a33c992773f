/*
 * Serializable set of options sent with a play request. It covers toasts, player type, whether to
 * show UI or start playing, start time and source page details. By default it uses the music
 * player, shows UI, plays, and starts at time zero.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.common.INoProguard
import java.io.Serializable

class PlayBaseParams(

) : INoProguard, Serializable {
    var toast: String? = null

    //切换播放器时提示
    var switchToast: String? = null
    /**
     * Stored as the PlayerType's string value, not the enum itself.
     */
    var playerType: String = PlayerType.MUSIC.value
    var showUI = true
    var play = true
    var startTime: Long = 0
    var paused = false
    var sourceResourceName: String? = null

    //页面名称
    var sourceModuleName: String? = null
    var sourceIconUrl: String? = null

    var sourceId: String? = "" //歌单或者专辑id
    var subSourceType = 0 //二级页面类型
    var sourceIdStr: String? = "" //一级页面如果有字符串id，就放字符串id
    var extInfoForFront: String? = null
    var shieldMiniCashier: Boolean? = false //是否屏蔽试听商业化
    var trialSceneMode: Int? = 0 // 播放器的模式，用来区分不同的试听场景
    var insertBefore: Boolean = false //是否插播
    var playingShowUI: Boolean? = false // 是否当前正在播放歌曲时弹出列表和歌词

    companion object {
        const val serialVersionUID = -1918295121617924841L
    }
}
