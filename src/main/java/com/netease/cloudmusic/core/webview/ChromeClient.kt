package com.netease.cloudmusic.core.webview

import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper

open class ChromeClient(private val wrapper: BaseWebViewWrapper<*>, private val config: BaseWebViewConfig) : WebChromeClient() {

    /***
     * 需要将地理位置信息传递给网页
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        callback?.invoke(origin, true, false);
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        config.dataUploadProxy?.injectMonitorScript(view)
    }

    /***
     * js交互
     */
    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        wrapper.dispatcher?.dispatchJSMessage(message)
        result?.confirm()
        return true
    }

}
