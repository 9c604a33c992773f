/*
 * Error code and message for playback failures. Codes are grouped by base: player -10000, network
 * -20000, server -30000, parameter -40000. Sub-cases count down from their base.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.common.INoProguard

data class PlayError(val code: Int, val message: String?) : INoProguard {
    companion object {
        /**播放器错误*/
        const val ERROR_PLAYER = -10000

        /**播放器地址过期*/
        const val ERROR_URL_EXPIRED = ERROR_PLAYER - 1

        // ======================== 网络相关 ====================== //
        /**播放器网络错误*/
        const val ERROR_NETWORK = -20000

        /**播放器移动网络*/
        const val ERROR_PLAY_IN_MOBILE = ERROR_NETWORK - 1

        /**
         * -20000 - 2 = -20002, one below ERROR_PLAY_IN_MOBILE at -20001.
         */
        const val ERROR_TRAFFIC_OVER = ERROR_NETWORK - 2
        // ======================== 网络相关 ====================== //

        // ======================== 服务器错误 ====================== //
        /**播放器服务器错误*/
        const val ERROR_SERVER = -30000
        // ======================== 服务器错误 ====================== //

        // ======================== 参数错误 ====================== //
        /**播放器参数错误*/
        const val ERROR_PARAM = -40000
        // ======================== 参数错误 ====================== //
    }
}
