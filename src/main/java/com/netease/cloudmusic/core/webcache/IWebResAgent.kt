/*
 * Contract for a web resource agent: init takes the config and a URL-to-resource-id map, loadRes
 * reports through a LoadResListener, and getRes returns a WebResourceResponse for a URL or null.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.webkit.WebResourceResponse
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

interface IWebResAgent {
    val allResId: Set<Any?>
    fun init(context: Context, config: WebResConfig, mainProcess: Boolean, urlResIdMap: Map<String, String>)
    fun intercept(): Boolean
    fun loadRes(resId: String, versionCode: String?, listener: LoadResListener)
    fun preload()
    fun getRes(url: String?): WebResourceResponse?
    fun getResInfoById(resId: String): WebResInfo?
}
