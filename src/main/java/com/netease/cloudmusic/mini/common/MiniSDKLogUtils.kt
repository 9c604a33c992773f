/*
 * Writes to Android Log under one shared tag, and each level sits behind its own switch, all of
 * which start enabled.
 */
package com.netease.cloudmusic.mini.common

import android.util.Log

object MiniSDKLogUtils {
    const val TAG = "MiniSDKLog"
    private var enableDebug = true
    private var enableInfo = true
    private var enableWarn = true
    private var enableError = true

    fun enableLog(enable: Boolean) {
        // Only debug and info are toggled; warn and error keep their own switches.
        enableDebug(enable)
        enableInfo(enable)
    }

    fun enableDebug(enable: Boolean) {
        this.enableDebug = enable
    }
    fun enableInfo(enable: Boolean) {
        this.enableInfo = enable
    }
    fun enableWarn(enable: Boolean) {
        this.enableWarn = enable
    }
    fun enableError(enable: Boolean) {
        this.enableError = enable
    }

    fun d(tag: String, msg: String, tr: Throwable? = null) {
        if (enableDebug) {
            // The caller's tag is put into the message, so d("Player", "start") logs "[Player]
            // start" under the tag MiniSDKLog.
            Log.d(TAG, "[$tag] $msg", tr)
        }
    }

    fun i(tag: String, msg: String, tr: Throwable? = null) {
        if (enableInfo) {
            Log.i(TAG, "[$tag] $msg", tr)
        }
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        if (enableWarn) {
            Log.w(TAG, "[$tag] $msg", tr)
        }
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        if (enableError) {
            Log.e(TAG, "[$tag] $msg", tr)
        }
    }
}
