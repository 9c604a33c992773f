/*
 * A source-retention annotation whose companion holds the single string constant AIDJ.
 */
package com.netease.cloudmusic.mini.player.utils

@Retention(AnnotationRetention.SOURCE)
annotation class BIZ_CALLBACK_TYPE {
    companion object {
        const val AIDJ: String = "AIDJ"
    }
}
