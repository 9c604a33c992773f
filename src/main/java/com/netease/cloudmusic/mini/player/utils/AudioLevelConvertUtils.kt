/*
 * Maps a quality level name to a fixed bitrate, such as "exhigh" to 320000. A null, empty or
 * unknown name returns the bitrate passed in.
 */
package com.netease.cloudmusic.mini.player.utils

object AudioLevelConvertUtils {
    fun convertLevelToBitrate(level: String?, bitrate: Int): Int {
        if (level.isNullOrEmpty()) return bitrate
        return when (level) {
            "standard" -> 128000
            "exhigh" -> 320000
            "lossless" -> 999000
            "hires" -> 1999000
            "jyeffect" -> 3999000
            "jymaster" -> 4999000
            "sky" -> 4099000
            "dolby" -> 2999000
            else -> bitrate
        }
    }
}
