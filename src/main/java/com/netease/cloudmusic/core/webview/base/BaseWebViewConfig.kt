/*
 * Holds the settings that BaseWebViewWrapper reads when it sets up, loads, recreates and destroys
 * its WebView. Most members are mutable and nullable, and the wrapper skips any callback, client
 * or provider that is left null. The wrapper changes two of them for a moment: recreate sets
 * delayDestroy to zero and loadCallback to null, then puts them back.
 */
package com.netease.cloudmusic.core.webview.base

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.webview.ActivityResultListener
import com.netease.cloudmusic.core.webview.MessageParser
import com.netease.cloudmusic.core.webview.WebMonitorProxy
import com.netease.cloudmusic.core.webview.helper.IWebLifecycleObserver

/**
 * initWebView calls jsBridgeDispatcherProvider each time it sets up a WebView, so a recreated view
 * gets a new dispatcher; ua is passed to setupWithActivity.
 */
open class BaseWebViewConfig(val host: Fragment, var jsBridgeDispatcherProvider: (Fragment, WebView, BaseWebViewWrapper<*>) -> JSBridgeDispatcher,val ua:String) {

    /**
     * 创建 webview 实例，重建 webview 时使用
     */
    var webViewFactory: (() -> WebView?)? = null
    var webViewCallback: ((WebView) -> Unit)? = null
    var deliveries: List<ActivityResultListener>? = null
    var webViewClient: WebViewClient? = null
    /**
     * Called once for each WebView in initWebView; its client is added after webViewClient, so
     * both can be set.
     */
    var webViewClientProvider: ((WebView) -> WebViewClient?)? = null
    var webChromeClient: WebChromeClient? = null
    var webChromeClientProvider: ((WebView) -> WebChromeClient?)? = null
    var compatBridge: MessageParser? = null
    var httpErrorEnable: Boolean = false
    var httpErrorBlackList: Array<String>? = null
    var customIntercept: ((WebView, String) -> WebResourceResponse?)? = null
    internal var dataUploadProxy: WebMonitorProxy? = null
    var webViewCrashCallback: ((WebView?, RenderProcessGoneDetail?, String, Int) -> Boolean)? = null
    var dealRenderProcessGone: Boolean = false
    var reportRealTime: Boolean = false
    var webLifecycleObserver: IWebLifecycleObserver? = null
    /**
     * Maps the input url before loading; a null result keeps the input unchanged.
     */
    var loadCallback: ((String) -> String?)? = null
    var loadStartedCallback: ((String) -> Unit)? = null
    var failedCallback: ((Int, String, String) -> Unit)? = null
    /**
     * Read from host on every access, so it is null while the fragment has no activity.
     */
    val activity: FragmentActivity?
        get() {
            return host.activity
        }

    /**
     * 延时销毁时间
     */
    var delayDestroy: Long = 0L

    var channel: String = ""

    var channelId: String = ""

    var extraData: MutableMap<String, String> = hashMapOf()
    /**
     * 是否重载同一个地址
     */
    var reloadSameUrl: Boolean = true
    /**
     * 销毁时是否需要销毁webview
     */
    var needDestroyWebView: Boolean = true

    var needDestroyWebDispatcher: Boolean = true
}
