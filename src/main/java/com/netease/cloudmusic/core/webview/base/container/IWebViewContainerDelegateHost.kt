package com.netease.cloudmusic.core.webview.base.container

import androidx.fragment.app.Fragment

import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig

/**
 * The delegate calls createWebConfig once, then passes the resulting config to onWebConfig.
 */
interface IWebViewContainerDelegateHost<T : BaseWebViewConfig> {
    /**
     *  WebVIew外壳
     */
    val fragment: Fragment

    /**
     * 是否半屏回调
     */
    fun onHalfVisibleChanged(visible: Boolean)

    /**
     * create webConfig before webView create
     */
    fun createWebConfig(): T

    /**
     * webConfig creat callback
     */
    fun onWebConfig(configBase: T) { }
}
