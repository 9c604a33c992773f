/*
 * Feeds page start, error, resource and navigation events to the wrapper, its dispatcher and the
 * config's optional monitor proxy. Navigation URLs are run through the parser chain, and any URL
 * that yields a Message is dispatched as a bridge call instead of loading. Resource requests are
 * offered to the config's custom interceptor first and then to WebResAgent.
 */
package com.netease.cloudmusic.core.webview

import android.graphics.Bitmap
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.netease.cloudmusic.core.jsbridge.Message
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.core.webview.base.WebViewLogger
import com.netease.cloudmusic.core.webview.base.client.ClientEvent

@Suppress("UNUSED")
open class WebClient(private val wrapper: BaseWebViewWrapper<*>, private val config : BaseWebViewConfig) : WebViewClient(), ParserChain {

    private val handlerChain: MessageHandlerChain = MessageHandlerChain()

    /**
     * Parsers added here go straight into handlerChain, which is what parse() and
     * shouldOverrideUrlLoading consult.
     */
    override val list: DeliveryList<MessageParser>
        get() = handlerChain.list

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        config.dataUploadProxy?.onNavigationStart(url)
        wrapper.dispatcher?.dispatchEvent(ClientEvent.PAGE_START, "")
        // 地址放进js字符串前先转义
        val safeUrl = url?.replace("\\", "\\\\")?.replace("'", "\\'")
        view?.loadUrl("javascript:if(window.api && window.api.nextPageUrl) {window.api.nextPageUrl('$safeUrl')}")
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        WebViewLogger.log("onReceivedError, code=$errorCode, desc=$description, url=$failingUrl")
        wrapper.onReceivedError(errorCode, description ?: "", failingUrl ?: "")
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only a main-frame error with reporting enabled and all arguments present goes to the
            // wrapper. Every other case falls to the else branch.
            if (config.httpErrorEnable && request != null && errorResponse != null && view != null && request.isForMainFrame) {
                request?.url?.host?.also{ host ->
                    if (host.isNotEmpty()) {
                        config.httpErrorBlackList?.let{ blackList ->
                            if (blackList.any { host.contains(it) }) {
                                return
                            }
                        }

                        wrapper.onReceivedError(errorResponse.statusCode, errorResponse.reasonPhrase ?: "", request.url?.toString() ?: "")
                    }
                }

            } else {
                // The status defaults to -1 without a response. On this branch the wrapper is not
                // told.
                config.dataUploadProxy?.onLoadError(errorResponse?.statusCode ?: -1, errorResponse?.reasonPhrase ?: "")
            }
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning false lets the WebView apply its default handling, which ends the app process.
        return if(config.dealRenderProcessGone) wrapper.onRenderProcessGone(view, detail) else false
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        val refWebView: WebView = view ?: return null
        val refUrl: String = url ?: return null
        // A null from the custom interceptor, or no interceptor at all, falls back to WebResAgent.
        // A null overall lets the WebView fetch the resource from the network.
        val response: WebResourceResponse? = config.customIntercept?.invoke(refWebView, refUrl) ?: WebResAgent.getRes(refUrl)
        WebViewLogger.logDebug("interceptRequest, url=${refUrl}, response=${response}")
        // The flag is true when neither source supplied the resource.
        config.dataUploadProxy?.recordResource(refUrl, response == null)
        return response
    }

    /***
     * 能解析为JSBridge消息的地址交给dispatcher处理
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val refUrl = url ?: return false
        if (refUrl.isEmpty()) return false

        val schema: Message? = parse(refUrl)
        if (schema != null) {
            WebViewLogger.logDebug("overrideUrl url=${refUrl}, jsb=${schema.method}")
            wrapper.dispatcher?.dispatchParsedMessage(schema)
            // Returning true cancels the navigation, so the bridge URL is never loaded as a page.
            return true
        } else {
            return super.shouldOverrideUrlLoading(view, refUrl)
        }
    }

    override fun parse(input: String): Message? = handlerChain.parse(input)
}
