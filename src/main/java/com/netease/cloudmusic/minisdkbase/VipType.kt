/*
 * Maps each membership kind to an integer code read through getType(); getAllTypes() builds a new
 * array holding all seven constants in declaration order on every call.
 */
package com.netease.cloudmusic.minisdkbase

/**
 * vip类型，可用于各类接口实现对vip的鉴权
 *
 * @param type 各vip标示
 */
enum class VipType(private val type: Int) {
    /***
     * 音乐包
     */
    MUSIC_PACKAGE(1),
    /***
     * 黑胶VIP
     */
    BLACK_VIP(6),

    /***
     * 超级会员
     */
    S_VIP(15),

    /***
     * 车载会员
     */
    IOT_CAR_VIP(13),

    /***
     * VIP手表
     */
    IOT_WATCH_VIP(16),

    /***
     * VIP电视
     */
    IOT_TV_VIP(17),

    /***
     * VIP音箱
     */
    IOT_SOUND_BOX_VIP(18);

    /**
     * Returns the code fixed at construction, e.g. S_VIP gives 15; codes do not rise with
     * declaration order (15 precedes 13).
     */
    fun getType(): Int {
        return type
    }

    companion object {

        /***
         * 目前已知的全部会员类型
         */
        fun getAllTypes() = arrayOf(
            MUSIC_PACKAGE,
            BLACK_VIP,
            S_VIP,
            IOT_CAR_VIP,
            IOT_WATCH_VIP,
            IOT_TV_VIP,
            IOT_SOUND_BOX_VIP
        )

    }

}
