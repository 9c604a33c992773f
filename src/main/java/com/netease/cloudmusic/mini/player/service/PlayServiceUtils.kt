/*
 * Classifies play type integers: 2 or 6 pass the first check, and only 6 passes the second.
 */
package com.netease.cloudmusic.mini.player.service

import kotlin.jvm.JvmStatic

object PlayServiceUtils {
    @JvmStatic
    fun isFmOrDjType(type: Int): Boolean {
        return type == 2 || type == 6
    }

    @JvmStatic
    fun isFmType(type: Int): Boolean {
        return type == 6
    }
}
