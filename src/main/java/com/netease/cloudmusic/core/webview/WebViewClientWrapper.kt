/*
 * Lets several WebViewClient listeners share one web view, with list order as the priority for the
 * decision callbacks. Callbacks not overridden here keep WebViewClient's defaults and never reach
 * the listeners.
 */
package com.netease.cloudmusic.core.webview

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The one web view client a web view gets: hands each callback to its listeners in order; for a
 * callback that answers, the first listener that answers (true, or a response) wins.
 */
class WebViewClientWrapper : WebViewClient() {
    /**
     * Each walk uses a snapshot, so a change made from inside a callback applies from the next
     * callback.
     */
    val listeners: MutableList<WebViewClient> = java.util.concurrent.CopyOnWriteArrayList()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        listeners.forEach { it.onPageStarted(view, url, favicon) }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        listeners.forEach { it.onPageFinished(view, url) }
    }

    @Deprecated("the platform's old form, still what the clients implement")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        listeners.forEach { it.onReceivedError(view, errorCode, description, failingUrl) }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        listeners.forEach { it.onReceivedHttpError(view, request, errorResponse) }
    }

    /**
     * With no listener returning true the answer is false, the same as WebViewClient's own
     * default.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean =
        listeners.any { it.onRenderProcessGone(view, detail) }

    /**
     * A null result, when no listener supplies a response, lets the WebView load the request
     * normally.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        listeners.firstNotNullOfOrNull { it.shouldInterceptRequest(view, request) }

    @Deprecated("the platform's old form, still what the clients implement")
    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? =
        listeners.firstNotNullOfOrNull { it.shouldInterceptRequest(view, url) }

    /**
     * Returning false lets the WebView load the url itself. A listener returning true takes the
     * navigation, and the rest are not asked.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        listeners.any { it.shouldOverrideUrlLoading(view, request) }

    @Deprecated("the platform's old form, still what the clients implement")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        listeners.any { it.shouldOverrideUrlLoading(view, url) }
}
