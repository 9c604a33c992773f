/*
 * Serves WebView requests from the local web cache. buildResponse first opens the resource id
 * mapped for the URL through the supplied opener, then falls back to the id from getResIdByUrl
 * opened as an asset; with neither it returns null so the request goes to the network. A hit is
 * wrapped with a MIME type and permissive CORS headers.
 */
package com.netease.cloudmusic.core.webcache

import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.InputStream

internal class WebResInterceptor(private val webCache: WebResCache) {
    fun intercept(url: String?): WebResourceResponse? {
        return url?.let {
            buildResponse(it) { path: String -> webCache.file.openCommonFile(path) }
        }
    }

    fun buildResponse(url: String, openRes: (String) -> InputStream?): WebResourceResponse? {
        // A URL with no parsed path is never intercepted.
        val uriPath: String = Uri.parse(url).path ?: return null
        var inputStream: InputStream? = null
        // 先尝试通过映射获取资源ID
        var usedResId = webCache.getMappedResId(url)
        if (usedResId != null) {
            inputStream = openRes(usedResId)
            if (inputStream != null) {
                Log.i("WebResInterceptor", "url=$url 命中 离线包")
            }
        }
        // 如果未命中离线包，尝试兜底包
        if (inputStream == null) {
            val cachedResId = webCache.getResIdByUrl(url)
            if (cachedResId != null) {
                inputStream = webCache.file.openAsset(cachedResId)
                if (inputStream != null) {
                    Log.i("WebResInterceptor", "url=$url 命中 兜底包")
                }
                usedResId = cachedResId
            }
        }
        // 如果最终没有找到资源，放行，走网络请求
        if (inputStream == null) {
            Log.i("WebResInterceptor", "url=$url  全都没有命中，走网络")
            return null
        }
        // 获取 MIME 类型（优先从 URL 获取，失败时使用 usedResId）
        val mimeType = getMimeType(url) ?: getMimeType(usedResId!!)
        if (mimeType == null) {
            // With no known type the opened stream is closed and the request is left to the
            // network.
            inputStream.close()
            return null
        }
        val response = WebResourceResponse(mimeType, "UTF-8", inputStream)
        val corsHeaders = hashMapOf(
                Pair("Access-Control-Allow-Origin", "*"),
                Pair("Access-Control-Allow-Methods", "*"),
                Pair("Access-Control-Expose-Headers", "*")
        )
        // 仅在 API 21+ 设置 Header
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response.responseHeaders = corsHeaders
        }
        return response
    }

    fun getMimeType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: MIME_TYPES[extension]
    }

    companion object {
        private val MIME_TYPES = mapOf(
                Pair("glb", "model/gltf-binary"),
                Pair("js", "application/javascript")
        )
    }
}
