/*
 * A Chrome client that denies geolocation and asks the monitor proxy to inject its script whenever
 * a title arrives. It also routes every JavaScript prompt's text into the bridge dispatcher
 * instead of showing a dialog.
 */
package com.netease.cloudmusic.core.webview

import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper

open class ChromeClient(private val wrapper: BaseWebViewWrapper<*>, private val config: BaseWebViewConfig) : WebChromeClient() {

    /***
     * 网页请求地理位置时拒绝，且不记住
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Retain is false, so every later request from the page reaches this method again.
        callback?.invoke(origin, false, false);
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        config.dataUploadProxy?.injectMonitorScript(view)
    }

    /***
     * js交互
     */
    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        wrapper.dispatcher?.dispatchJSMessage(message)
        // Confirming and returning true means no native prompt dialog appears, and the page's
        // prompt call returns without user input.
        result?.confirm()
        return true
    }

}
