/*
 * Receives event names from page JavaScript and forwards DOMContentLoaded and load to a weakly
 * held monitor proxy. Any other name is ignored.
 */
package com.netease.cloudmusic.core.webview

import android.webkit.JavascriptInterface
import java.lang.ref.WeakReference

class WebViewEventBridge(arrivalRateProxy: WebMonitorProxy) {
    var proxyRef: WeakReference<WebMonitorProxy> = WeakReference(arrivalRateProxy)

    @JavascriptInterface
    fun emit(msg: String) {
        if ("DOMContentLoaded" == msg) {
            // Once the proxy has been collected, get() returns null and the event is dropped.
            val proxy: WebMonitorProxy? = proxyRef.get()
            proxy?.postDomReady()
        } else if ("load" == msg) {
            val proxy: WebMonitorProxy? = proxyRef.get()
            proxy?.postLoad()
        }
    }
}
