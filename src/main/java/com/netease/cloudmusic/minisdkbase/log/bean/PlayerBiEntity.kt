package com.netease.cloudmusic.minisdkbase.log.bean

import java.io.Serializable

/**
 * Serializable with all-var properties. BiLogger fills the play-log fields (resourcetype to
 * pageSource, with file, time and end); the others stay at their defaults. Gson leaves null
 * fields out of the JSON. bizId defaults to "-", not null.
 */
data class PlayerBiEntity(
    var resourcetype: String,
    var resourceid: String,
    var res_id_type: String,
    var disctype: Int,
    var filesize: Int,
    var initstart: Long,
    var count: Long,
    var resourcePosition: String,
    var timestamp: String,
    var taskId: String,
    var subActivityId: Int,
    var pageSource: String,

    var type: String? = null,
    var id: String? = null,
    var bizId: String = "-",
    var sourceUid: String? = null,
    var audioType: Int = 1,  // 歌曲类型
    var bitrate: Int? = null,
    var file: Int,
    var startLogTime: Long? = null,
    var seq: Long? = null,
    var time: Double,
    var end: String,

    var sourceUserName: String? = null,
    var sourcePage: String? = null,

    var location: String? = null,
    var regType: String? = null,

    var scene: String? = null,

    var sourceChannel: String? = null,

    var cloudMusicUid: String? = null,
    var _addrefer: String? = null,

    var fee: Int = 0,
    //收听方式
    var mode: String? = null
) : Serializable
