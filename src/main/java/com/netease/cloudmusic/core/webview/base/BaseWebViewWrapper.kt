/*
 * Drives one WebView at a time through setup, loading, render-process recovery and teardown.
 * createView stores the view, then initWebView wires the config's clients into two wrapper
 * clients, with the default ones added last, and builds a JS bridge dispatcher. load passes each
 * url through prepareLoad, which maps it and may skip it, and records the result in currentUrl.
 * When the render process is lost, recreate destroys the old view, puts a factory-made view in its
 * slot and reloads currentUrl. doDestroy clears the listener lists and releases the dispatcher and
 * view, either at once or after delayDestroy.
 */
package com.netease.cloudmusic.core.webview.base

import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView

import androidx.annotation.CallSuper
import androidx.annotation.ColorInt

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.webview.ActivityResultHandlerChain
import com.netease.cloudmusic.core.webview.ActivityResultListener
import com.netease.cloudmusic.core.webview.ActivityResultListenerChain
import com.netease.cloudmusic.core.webview.ChromeClient
import com.netease.cloudmusic.core.webview.ChromeClientWrapper
import com.netease.cloudmusic.core.webview.DeliveryList
import com.netease.cloudmusic.core.webview.WebClient
import com.netease.cloudmusic.core.webview.WebViewClientWrapper
import com.netease.cloudmusic.core.webview.setupWithActivity
import com.netease.cloudmusic.mini.common.OnBackPressCallback

/**
 * 封装好的WebView内核
 */
open class BaseWebViewWrapper<T : BaseWebViewConfig>(val config: T) : ActivityResultListenerChain, OnBackPressCallback {

    // 当前 webview 实例
    var webview: WebView? = null

    /**
     * Read-only alias of webview.
     */
    val webView: WebView?
        get() = webview

    private val delegate = ActivityResultHandlerChain()

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * wrapper, and delayed destroys run on that thread.
     */
    private val handler = Handler()

    // 默认的 chrome client，里面代理了所有外部设置的 chrome client
    private val chromeClientWrapper = ChromeClientWrapper()

    // 默认的 webview client，里面代理了所有外部设置的 webview client
    private val webViewClientWrapper = WebViewClientWrapper()

    // 当前 webview 正在加载或者完成加载的url
    var currentUrl = ""

    /**
     * 加载失败的 url，reload 后清空
     */
    var failedUrl: String = ""


    var dispatcher: JSBridgeDispatcher? = null

    /**
     * Counts render-process losses that webViewCrashCallback did not handle; the callback gets the
     * value before it is incremented.
     */
    var crashTime = 0

    // 简单封装url加载逻辑
    private fun prepareLoad(input: String, force: Boolean): Boolean {
        // 需要处理url前期传入的url
        val url = config.loadCallback?.invoke(input) ?: input
        // Skips only when reloadSameUrl is off, force is false and the mapped url equals
        // currentUrl.
        return if (config.reloadSameUrl || force || url != currentUrl) {
            // Example: with reloadSameUrl false and currentUrl "a", load("a") returns false and
            // nothing loads, but load("a", true) loads again.
            WebViewLogger.logDebug("loadUrl=$url")
            currentUrl = url
            true
        } else {
            false
        }
    }

    // 重新创建，在渲染进程崩溃或被回收时进行重建，复用url
    private fun recreate(): Boolean {
        var applied = false
        // Returns false and does nothing if there is no webview or its parent is not a ViewGroup.
        val parent = webview?.parent as? ViewGroup ?: return applied
        WebViewLogger.logDebug("start recreate wrapper, url=$currentUrl, instance=$this")
        val delayDestroy = config.delayDestroy
        // The destroy runnable reads the webview field only when it runs, so a delayed run would
        // hit the replacement view and clear its listeners; a zero delay makes it run now, on the
        // old view.
        config.delayDestroy = 0L
        // 立即销毁
        doDestroy()
        // 恢复延时销毁时间
        config.delayDestroy = delayDestroy
        // doDestroy does not detach the view, so the old one is still in parent and its index can
        // still be found.
        val index = parent.indexOfChild(webview)
        // 先移除原本的 webview
        parent.removeViewAt(index)
        // If the factory is missing or returns null, the old view stays removed and applied stays
        // false.
        val factory = config.webViewFactory
        if (factory != null) {
            // 创建新 webview
            val newWebView = factory.invoke()
            if (newWebView != null) {
                webview = newWebView
                // 添加新的 webview 在原来的位置
                parent.addView(newWebView, index)
                // 初始化新的 webview
                initWebView()
                // force bypasses the same-url check, because currentUrl already equals the url
                // being loaded again. currentUrl is already mapped, so the mapping is held back.
                val loadCallback = config.loadCallback
                config.loadCallback = null
                load(currentUrl, true)
                config.loadCallback = loadCallback
                applied = true
                WebViewLogger.logDebug("finish recreate wrapper, url=$currentUrl, instance=$this")
            }
        }
        return applied
    }

    fun canGoBack() = webview?.canGoBack() == true

    open fun createView(wv: WebView) {
        this.webview = wv
        initWebView()
    }

    fun destroy() {
        doDestroy()
    }

    /**
     * Clearing these lists lets initWebView add clients and deliveries again after recreate
     * without keeping the old ones.
     */
    open fun destroyInner() {
        chromeClientWrapper.listeners.clear()
        webViewClientWrapper.listeners.clear()
        list.clear()
    }


    internal fun doDestroy() {
        // runCatching swallows any exception from these steps, so a failure part way through stops
        // the rest without reaching the caller.
        val destroyRunnable = Runnable {
            runCatching {
                destroyInner()
                if (config.needDestroyWebDispatcher) {
                    dispatcher?.release()
                }
                if (config.needDestroyWebView) {
                    webview?.apply {
                        settings.setBuiltInZoomControls(true)
                        settings.savePassword = false
                        settings.allowFileAccess = false
                        visibility = View.GONE
                        stopLoading()
                        onPause()
                        freeMemory()
                        destroy()
                    }
                }
            }
        }
        // recreate sets delayDestroy to zero so this branch runs synchronously.
        if (config.delayDestroy <= 0L) {
            destroyRunnable.run()
        } else {
            handler.postDelayed(destroyRunnable, config.delayDestroy)
        }

    }

    open fun getDefaultChromeClient(): ChromeClient {
        return ChromeClient(this, config)
    }

    open fun getDefaultWebViewClient(): WebClient {
        return WebClient(this, config)
    }

    override val list: DeliveryList<ActivityResultListener>
        get() = delegate.list

    override fun onActivityResult(dispatcher: JSBridgeDispatcher, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return delegate.onActivityResult(dispatcher, requestCode, resultCode, data)
    }

    @CallSuper
    open fun initWebView() {
        val webView = webview ?: return
        // Deliveries are added on each init; destroyInner clears the list first, so a recreate
        // does not duplicate them.
        config.deliveries?.forEach { list += it }
        dispatcher = config.jsBridgeDispatcherProvider(config.host, webView, this)
        config.activity?.let { webView.setupWithActivity(it, config.ua) }
        // Listener order is: config clients, then provider clients, then the default clients last.
        config.webChromeClient?.let { chromeClientWrapper.listeners.add(it) }
        config.webViewClient?.let { webViewClientWrapper.listeners.add(it) }
        config.webChromeClientProvider?.invoke(webView)?.let {
            chromeClientWrapper.listeners.add(it)
        }
        config.webViewClientProvider?.invoke(webView)?.let {
            webViewClientWrapper.listeners.add(it)
        }
        chromeClientWrapper.listeners.add(getDefaultChromeClient())
        val webViewClient = getDefaultWebViewClient()
        config.compatBridge?.let {
            // compatBridge goes into the default web client's own list, not into the wrapper's
            // listeners.
            webViewClient.list += it
        }
        webViewClientWrapper.listeners.add(webViewClient)
        webView.webChromeClient = chromeClientWrapper
        webView.webViewClient = webViewClientWrapper
        // The lifecycle observer is passed on only when both it and dataUploadProxy are set.
        if (config.webLifecycleObserver != null) {
            config.dataUploadProxy?.setLifecycleObserver(config.webLifecycleObserver!!)
        }
        onViewCreated(webView)
    }

    @CallSuper
    open fun load(input: String, force: Boolean = false): String {
        if (prepareLoad(input, force)) {
            webview?.apply {
                loadUrl(currentUrl)
                config.loadStartedCallback?.invoke(input)
            }
        }
        return currentUrl
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Does nothing before initWebView has created a dispatcher.
        dispatcher?.let {
            onActivityResult(it, requestCode, resultCode, data)
        }
    }

    /**
     * Goes back and returns true when there is history; returns false when there is no history or
     * no webview.
     */
    override fun onBackPressed() = webview?.canGoBack()?.apply { if (this) webview?.goBack() } ?: false

    fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {

        // If webViewCrashCallback returns true, it takes over and no recreate happens.
        val applied = config.webViewCrashCallback?.invoke(view, detail, currentUrl, crashTime)
        if (applied == true) {
            return true
        }

        val logTips = when {
            (detail?.didCrash() == true) -> {
                "The WebView rendering process crashed!"
            }
            else -> {
                "System killed the WebView rendering process to reclaim memory. Recreating..."
            }
        }
        WebViewLogger.log("render gone=${logTips}, crash ${++crashTime}")
        // Returns true even when recreate could not build a new view.
        recreate()
        return true
    }

    open fun onViewCreated(webView: WebView) {
        config.webViewCallback?.invoke(webView)
    }

    /**
     * Reports to the monitor proxy first, then to failedCallback.
     */
    open fun onReceivedError(errorCode: Int, description: String, failingUrl: String) {
        config.dataUploadProxy?.onLoadError(errorCode, description)
        config.failedCallback?.invoke(errorCode, description, failingUrl)
    }

    fun reload() {
        // Does nothing while failedUrl is empty; after asking for a reload it clears failedUrl so
        // the next call is a no-op.
        if (failedUrl.isNotEmpty()) {
            webview?.reload()
            failedUrl = ""
        }
    }

    fun setBackground(@ColorInt color: Int) {
        webview?.setBackgroundColor(color)
    }
}
