package com.netease.cloudmusic.minisdkbase.log.bean

import java.io.Serializable

/**
 * Serializable with all-var properties. Fields without defaults, such as type, id, bitrate, scene
 * and sourceChannel, must be passed explicitly. bizId defaults to "-", not null.
 */
data class PlayerBiEntity(
    var type: String,
    var id: String,
    var bizId: String = "-",
    var sourceUid: String? = null,
    var audioType: Int = 1,  // 歌曲类型
    var bitrate: Int,
    var file: Int,
    var startLogTime: Long,
    var seq: Long,
    var time: Double,
    var end: String,

    var sourceUserName: String? = null,
    var sourcePage: String? = null,

    var location: String? = null,
    var regType: String? = null,

    var scene: String,

    var sourceChannel: String,

    var cloudMusicUid: String? = null,
    var _addrefer: String? = null,

    var fee: Int = 0,
    //收听方式
    var mode: String? = null
) : Serializable
