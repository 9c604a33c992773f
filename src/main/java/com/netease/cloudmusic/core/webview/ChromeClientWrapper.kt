/*
 * Lets several WebChromeClient listeners share one web view, with list order also setting priority
 * for onJsPrompt and onConsoleMessage. Callbacks not overridden here keep WebChromeClient's
 * defaults and never reach the listeners.
 */
package com.netease.cloudmusic.core.webview

import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * The one chrome client a web view gets: hands each callback to its listeners in order; for a
 * callback that returns a boolean the first listener that returns true wins.
 */
class ChromeClientWrapper : WebChromeClient() {
    /**
     * Each forEach walks a snapshot, so a listener added or removed inside a callback takes part
     * from the next callback on.
     */
    val listeners: MutableList<WebChromeClient> = java.util.concurrent.CopyOnWriteArrayList()

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        listeners.forEach { it.onProgressChanged(view, newProgress) }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        listeners.forEach { it.onReceivedTitle(view, title) }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        listeners.forEach { it.onShowCustomView(view, callback) }
    }

    override fun onHideCustomView() {
        listeners.forEach { it.onHideCustomView() }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        listeners.forEach { it.onGeolocationPermissionsShowPrompt(origin, callback) }
    }

    /**
     * any stops at the first true, so later listeners never see the prompt; with no listeners the
     * answer is false.
     */
    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean =
        listeners.any { it.onJsPrompt(view, url, message, defaultValue, result) }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        listeners.any { it.onConsoleMessage(consoleMessage) }
}
