/*
 * Binds a host's WebView to a BaseWebViewWrapper and a WebMonitorProxy, then forwards the host's
 * lifecycle and navigation calls to them. onCreateView must run first: it builds the config
 * through the host, creates or reuses the proxy, stores the proxy on the config, wraps the WebView
 * and loads the initial URL. Until then wrapper is null, and every forwarding method does nothing
 * or returns false. Resume, pause, half-screen and visibility changes become bridge events sent
 * through the wrapper's dispatcher.
 */
package com.netease.cloudmusic.core.webview.base.container

import android.content.Intent
import android.webkit.WebView

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.webview.WebMonitorProxy
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.core.webview.base.client.ClientEvent
import com.netease.cloudmusic.mini.common.OnBackPressCallback

import org.json.JSONObject

/**
 * 生命周期托管到host
 */
open class WebViewContainerDelegate<T : BaseWebViewConfig>(private val host: IWebViewContainerDelegateHost<T>) : OnBackPressCallback {
    /**
     * Null until onCreateView, so earlier calls to the forwarding methods are ignored.
     */
    private var wrapper: BaseWebViewWrapper<T>? = null

    /**
     * Created on the first onCreateView and kept for later ones, so one proxy spans re-created
     * views.
     */
    private var dataUploadProxy: WebMonitorProxy? = null

    /**
     * If this is set beforehand, createConfig skips the host entirely and never calls onWebConfig.
     */
    var config: T? = null

    open fun createBaseWebViewWrapper(config: T): BaseWebViewWrapper<T> {
        return BaseWebViewWrapper(config)
    }

    fun getDispatcher(): JSBridgeDispatcher? {
      return  wrapper?.dispatcher
    }

    fun getWebViewWrapper(): BaseWebViewWrapper<T>? {
        return wrapper
    }

    fun reload() {
        wrapper?.reload()
    }

    /**
     * The host builds the config and is then handed it through onWebConfig. Calling this before
     * onCreateView lets the host see the config early.
     */
    fun createConfig() {
        if (config != null) return
        config = host.createWebConfig()
        host.onWebConfig(config!!)
    }


    fun onCreateView(
        webView: WebView,
        initUrl: String?,
        isFastMode: Boolean
    ) {
        createConfig()
        config?: return
        // A repeated onCreateView keeps the existing proxy and only passes it the current channel
        // fields.
        if (dataUploadProxy == null) {
            // reportRealTime selects the constructor that also takes the initial URL, with a null
            // URL replaced by "".
            dataUploadProxy = if (config!!.reportRealTime) {
                WebMonitorProxy(
                    initUrl ?: "",
                    true,
                    webView,
                    config!!.channel,
                    config!!.channelId,
                    false,
                    SCENE_H5,
                    config!!.extraData
                )
            } else {
                WebMonitorProxy(
                        webView,
                        config!!.channel,
                        config!!.channelId,
                        false,
                        SCENE_H5,
                    config!!.extraData
                )
            }
        } else {
            dataUploadProxy?.updateChannel(config!!.channel, config!!.channelId, false, SCENE_H5, config!!.extraData);
        }
        // The proxy is stored before the wrapper is built, so the wrapper created from this config
        // can reach the same proxy.
        config!!.dataUploadProxy = dataUploadProxy

        // Subclasses may override createBaseWebViewWrapper. The wrapper is attached to the WebView
        // before any URL is loaded.
        wrapper = createBaseWebViewWrapper(config!!).apply {
            createView(webView)
        }
        // A null initUrl loads nothing. Otherwise this is the same load(url, true) call that
        // loadUrl makes.
        fastLoad(initUrl)
    }

    fun onDestroy() {
        dataUploadProxy?.onUserExit()
        wrapper?.doDestroy()
    }

    /**
     * Half-screen show and hide reuse the resume and pause events, without the "mp.view" show and
     * hide events that onResume and onPause add.
     */
    fun onHalfVisibleChanged(show: Boolean) {
        getDispatcher()?.apply {
            if (show) {
                dispatchEvent(JSBridgeDispatcher.ON_RESUME, null)
            } else {
                dispatchEvent(JSBridgeDispatcher.ON_PAUSE, null)
            }
        }
    }

    fun loadUrl(url: String?) {
        url?.apply {
            wrapper?.load(this, true)
        }
    }
    private fun fastLoad(initUrl: String?) {
        initUrl?.apply {
            wrapper?.load(this, true)
        }
    }

    fun changeWebViewBackground(color: Int) {
        wrapper?.setBackground(color)
    }

    /**
     * Sends the generic resume event first, then an "mp.view" "show" config event.
     */
    fun onResume() {
        getDispatcher()?.apply {
            dispatchEvent(JSBridgeDispatcher.ON_RESUME, null)
            dispatchEvent(
                    NativeRpcMessage.configEvent(
                            "mp.view",
                            "show",
                            null
                    )
            )
        }
    }

    fun onPause() {
        getDispatcher()?.apply {
            dispatchEvent(JSBridgeDispatcher.ON_PAUSE, null)
            dispatchEvent(
                    NativeRpcMessage.configEvent(
                            "mp.view",
                            "hide",
                            null
                    )
            )
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        wrapper?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns false while no wrapper exists.
     */
    override fun onBackPressed() = wrapper?.onBackPressed() ?: false

    /**
     * 是否可后退
     *
     * @return true 可以后退 false 不可后退
     */
    fun canGoBack(): Boolean = wrapper?.canGoBack() ?: false


    /**
     * Only reaches a proxy that onCreateView has already created. An earlier call is dropped, and
     * the new proxy then follows config.reportRealTime.
     */
    fun setUploadRealTime(realTime: Boolean) {
        dataUploadProxy?.let {
            it.setRealTime(realTime)
        }
    }

    /**
     * Example: visible true from 2 sends {"visible":true,"fromWhere":2} as the onVisibilityChange
     * payload.
     */
    fun onVisibilityChanged(visible: Boolean, fromWhere: Int) {
        getDispatcher()?.apply {
            val dataStr = JSONObject().apply {
                put("visible", visible)
                put("fromWhere", fromWhere)
            }.toString()
            dispatchEvent(ClientEvent.VISIBILITY_CHANGE, dataStr)
        }
    }

    companion object {
        /**
         * Scene tag passed to both WebMonitorProxy constructors and to updateChannel.
         */
        private const val SCENE_H5 = "h5"
    }
}
