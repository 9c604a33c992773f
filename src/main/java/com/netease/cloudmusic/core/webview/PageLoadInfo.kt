/*
 * Keeps the state of one page visit: a bit set of lifecycle flags, named timestamps, failure
 * details and channel data. The mark methods stamp a phase and drop the stamps of later phases, so
 * a new start or DOM ready never pairs with a stale load or exit. startPage resets the flags for
 * the next URL. The toPerfArray and toResFetchArray methods flatten this state into alternating
 * key/value arrays, and toResJson builds one resource record. copy() gives a snapshot that can be
 * read after the live object has moved on to the next page.
 */
package com.netease.cloudmusic.core.webview

import android.net.Uri
import android.os.Build
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import org.json.JSONObject

class PageLoadInfo(
    channel: String,
    channelId: String,
    fastLoad: Boolean,
    scene: String,
    extraData: Map<String, String>
) {

    companion object {
        // event
        const val EVENT_REDIRECT = "redirect"
        const val EVENT_USER_EXIT = "userExit"
        const val EVENT_NET_UNAVAILABLE = "netUnavailable"
        const val EVENT_LOAD_ERROR = "loadErr"

        // timestamp key
        const val KEY_INIT_TIME = "initTime"
        const val KEY_START_NAVIGATION = "startNavigation"
        const val KEY_DOM_READY = "domReady"
        const val KEY_ON_LOAD = "onLoad"
        const val KEY_ON_EXIT = "onExit"

        // flag
        const val FLAG_NONE = 0
        /**
         * Bits combined with or: STARTED=1, EXITED=2, DOM_READY=4 and LOADED=8. For example, a
         * page that started, fired DOM ready and then loaded has the value 13.
         */
        const val FLAG_STARTED = 0x1 shl 0
        const val FLAG_EXITED = 0x1 shl 1
        const val FLAG_DOM_READY = 0x1 shl 2
        const val FLAG_LOADED = 0x1 shl 3
    }

    var scene: String
    var fastLoad: Boolean
    var timestamps: MutableMap<String, Long> // init、start navigation、dom ready、load、onExit
    /**
     * Cleared by WebMonitorProxy.onNavigationStart once a previous page has got past the plain
     * started state.
     */
    var firstLoad: Boolean = true
    var channel: String
    var channelId: String
    var flags: Int = FLAG_NONE // flags，是否启动、比如里面有无重定向是，是否安禁退出、是不是失败了
    var failType: String = ""
    var failDetail: String = ""
    var pageUrl: String = ""
    var extraData: Map<String, String>

    init {
        this.scene = scene
        this.fastLoad = fastLoad
        this.channel = channel
        this.channelId = channelId
        this.extraData = extraData
        this.timestamps = mutableMapOf()
        // Stamped only once, at construction. copy() then overwrites it with the source's value.
        this.timestamps[KEY_INIT_TIME] = System.currentTimeMillis()
    }

    /**
     * Removing load and exit lets a repeated DOM ready, such as a back-forward cache restore,
     * start a fresh measurement.
     */
    fun markDomReady() {
        this.timestamps[KEY_DOM_READY] = System.currentTimeMillis()
        this.timestamps.remove(KEY_ON_LOAD)
        this.timestamps.remove(KEY_ON_EXIT)
    }

    fun markExit() {
        this.timestamps[KEY_ON_EXIT] = System.currentTimeMillis()
    }

    fun markLoad() {
        this.timestamps[KEY_ON_LOAD] = System.currentTimeMillis()
        this.timestamps.remove(KEY_ON_EXIT)
    }

    fun markStartNavigation() {
        this.timestamps[KEY_START_NAVIGATION] = System.currentTimeMillis()
        this.timestamps.remove(KEY_DOM_READY)
        this.timestamps.remove(KEY_ON_LOAD)
        this.timestamps.remove(KEY_ON_EXIT)
    }

    /**
     * The new object gets its own timestamps map, filled entry by entry. Later mark calls on
     * either object therefore leave the other's timestamps unchanged.
     */
    fun copy(): PageLoadInfo {
        return PageLoadInfo(this.channel, this.channelId, this.fastLoad, this.scene, this.extraData)
            .also {
                it.pageUrl = this.pageUrl
                it.firstLoad = this.firstLoad
                it.flags = this.flags
                it.failType = this.failType
                it.failDetail = this.failDetail
                for ((key, value) in timestamps) {
                    it.timestamps[key] = value
                }
            }
    }

    /**
     * Overwrites the flags with STARTED alone, dropping the DOM ready, loaded and exited bits of
     * the previous page.
     */
    fun startPage(url: String) {
        fastLoad = false
        pageUrl = url
        flags = FLAG_STARTED
        failType = ""
        failDetail = ""
    }

    fun update(
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData: Map<String, String>,
    ) {
        this.channel = channel
        this.channelId = channelId
        this.fastLoad = isFastLoad
        this.scene = scene
        this.extraData = extraData
    }

    /**
     * Builds alternating key/value entries and appends the caller's pairs at the end. Returns null
     * when pageUrl is empty.
     */
    fun toPerfArray(data: Array<Any?>): Array<Any?>? {
        // Example: start 1000 and load 1800 give 800. With no load stamp the result is 0 − 1000,
        // which is clamped to 0.
        val loadDuration = maxOf((timestamps[KEY_ON_LOAD] ?: 0L) - (timestamps[KEY_START_NAVIGATION]
            ?: 0L), 0L)
        // Without an exit stamp, this is the time from construction until now.
        val stayDuration =
            (timestamps[KEY_ON_EXIT] ?: System.currentTimeMillis()) - (timestamps[KEY_INIT_TIME]
                ?: 0L)
        // The string is built before the empty-URL check, so it is computed even when null is
        // returned.
        val timeInfo = JSONObject(timestamps.toMap()).toString()
        if (pageUrl.isEmpty()) return null
        return arrayOf<Any?>(
            "type", "navArrive",
            "scene", scene,
            "multiPackage", fastLoad,
            "pageUrl", pageUrl,
            "flag", flags,
            "channel", channel,
            "channelId", channelId,
            "failType", failType,
            "failDetail", failDetail,
            "brand", Build.BRAND,
            "model", Build.MODEL,
            "extra", JSONObject(extraData).toString(),
            "timeInfo", timeInfo,
            "loadDuration", loadDuration,
            "stayDuration", stayDuration,
            "firstLoad", firstLoad,
            *data
        )
    }

    fun toResFetchArray(resUrl: String, isNetRes: Boolean): Array<Any?>? {
        if (pageUrl.isEmpty()) return null
        // The text after the last dot of the URI path: "/static/app.js" gives "js". A path with no
        // dot, such as "/index", or a null path gives "html". The query string is not part of the
        // path.
        val resType = Uri.parse(resUrl)
            .path
            ?.split(".")
            ?.takeIf { it.size > 1 }
            ?.last() ?: "html"
        val resChannel = if (isNetRes) "network" else "local"
        return arrayOf(
            "type", "resFetch",
            "pageUrl", pageUrl,
            "resUrl", resUrl,
            "resType", resType,
            "resChannel", resChannel,
            "brand", Build.BRAND,
            "model", Build.MODEL,
        )
    }

    fun toResJson(
        resUrl: String,
        resType: String,
        isNetRes: Boolean,
        webResInfo: WebResInfo?
    ): JSONObject {
        // appId and resVersion are null when no WebResInfo is given, which is the case for network
        // resources in recordResource.
        val map = mutableMapOf<String, Any?>(
            "appId" to webResInfo?.resID,
            "resVersion" to webResInfo?.resVersion,
            "resUrl" to resUrl,
            "resType" to resType,
            "resChannel" to if (isNetRes) "network" else "local",
        )
        return JSONObject(map)
    }
}
