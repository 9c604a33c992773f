/*
 * Loads a URL as is, but wraps a javascript: body so that f() becomes try{f()}catch(err){}, and
 * script errors are swallowed.
 */
package com.netease.cloudmusic.core.webview

import android.webkit.WebView

fun loadLocalJs(webView: WebView, url: String) {
    if (!url.startsWith("javascript:")) {
        webView.loadUrl(url)
    } else {
        val js = url.substring("javascript:".length);
        webView.loadUrl("javascript:try{$js}catch(err){}")
    }
}
