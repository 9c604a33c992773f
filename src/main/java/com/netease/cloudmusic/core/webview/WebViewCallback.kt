/*
 * Declares two no-argument callbacks, for a page starting and ending.
 */
package com.netease.cloudmusic.core.webview

interface WebViewCallback {
    fun onPageStart()
    fun onPageEnd()
}
