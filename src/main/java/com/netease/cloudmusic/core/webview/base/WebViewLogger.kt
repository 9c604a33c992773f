/*
 * Writes debug-level lines under the "WebView" tag. The throwable is built only when a supplier is
 * passed, and logDebug simply forwards to log.
 */
package com.netease.cloudmusic.core.webview.base

import android.util.Log

object WebViewLogger {
    fun log(content: String, lazyThrow: (() -> Throwable)? = null) {
        lazyThrow?.apply {
            Log.d("WebView", content, this.invoke())
        } ?: Log.d("WebView", content)
    }

    fun logDebug(content: String, lazyThrow: (() -> Throwable)? = null) {
        return log(content, lazyThrow)
    }
}
