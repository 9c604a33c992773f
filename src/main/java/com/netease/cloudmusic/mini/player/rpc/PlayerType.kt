package com.netease.cloudmusic.mini.player.rpc

/**
 * 双端相互对齐判断播放器类别所使用的字符串
 */
enum class PlayerType(
    val value: String
) {
    /**
     * Only MUSIC and PR_RADIO are matched by the rpc mappings. The rest read back as UNKNOWN or
     * are sent as 6.
     */
    DJ_RADIO("djRadio"), // 单一电台
    MUSIC("music"), // 听歌
    PR_RADIO("prRadio"), // 预设电台
    AIDJ("aidj"), // 智能电台
    FM_LIKE("similar_fm"), // 心动模式
    UNKNOWN("unknown") // 未知
}
