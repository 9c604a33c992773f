/*
 * Process-wide Android logger with a shared tag and an on/off switch that starts off, so nothing
 * is logged until debug(true) is called. Each level method without a tag uses the shared tag, and
 * null messages are dropped.
 */
package com.netease.cloudmusic.mini.net.api.interceptor

import android.util.Log

object HttpLogger {

    private var isLogEnable = false

    var tag: String = "MiniSDK_OKHttp"

    fun debug(isEnable: Boolean) {
        // Keeps the current tag and only changes the switch.
        debug(HttpLogger.tag, isEnable)
    }

    fun debug(logTag: String, isEnable: Boolean) {
        // Changes the tag for every later call that omits one.
        HttpLogger.tag = logTag
        this.isLogEnable = isEnable
    }

    fun v(msg: String?) {
        v(HttpLogger.tag, msg)
    }

    fun v(tag: String?, msg: String?) {
        msg ?: return
        if (isLogEnable) {
            Log.v(tag, msg)
        }
    }

    fun d(msg: String?) {
        d(HttpLogger.tag, msg)
    }

    fun d(tag: String?, msg: String?) {
        msg ?: return
        if (isLogEnable) {
            Log.d(tag, msg)
        }
    }

    fun i(msg: String?) {
        i(HttpLogger.tag, msg)
    }

    fun i(tag: String?, msg: String?) {
        msg ?: return
        if (isLogEnable) {
            Log.i(tag, msg)
        }
    }

    fun w(msg: String?) {
        w(HttpLogger.tag, msg)
    }

    fun w(tag: String?, msg: String?) {
        msg ?: return
        if (isLogEnable) {
            Log.w(tag, msg)
        }
    }

    /**
     * Prints the stack trace whether or not logging is enabled.
     */
    fun e(t: Throwable) {
        t.printStackTrace()
    }
}
