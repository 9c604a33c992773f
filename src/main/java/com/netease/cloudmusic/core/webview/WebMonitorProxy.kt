/*
 * Tracks page loads in one WebView through a PageLoadInfo state machine and writes the results to
 * Logcat. Callers report navigation starts, load errors and user exit. DOM ready and load come
 * through postDomReady and postLoad, which are documented as the handlers for the events emitted
 * by the injected script through the "MonitorBridge" interface. A performance record is logged for
 * the previous page when the next navigation starts or the user exits. Realtime snapshots are
 * logged after each state change only when realTime is on. recordResource queues resource records,
 * and flushRecords logs them after load and on exit.
 */
package com.netease.cloudmusic.core.webview

import android.net.Uri
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.core.webview.helper.IWebLifecycleObserver
import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue

class WebMonitorProxy(
    private val webView: WebView,
    channel: String,
    channelId: String,
    isFastLoad: Boolean,
    scene: String,
) {
    companion object {
        const val TAG = "WebArrivalRateProxy"
    }

    private var extraData: Map<String, String> = emptyMap()
    /**
     * Set from the html resource's WebResInfo in recordResource and read by decorateRecord.
     */
    private var appId: String = ""
    private var realTime: Boolean = false
    private var observer: WebViewCallback? = null
    private var lifecycleObserver: IWebLifecycleObserver? = null
    private val random: Random = Random()
    /**
     * Field initializers run before the secondary constructor bodies, so this first object has the
     * empty extraData. The extraData constructor replaces it.
     */
    private var pageInfo: PageLoadInfo = PageLoadInfo(channel, channelId, isFastLoad, scene, extraData)
    /**
     * flushRecords drains this queue with poll, so a record added during a flush stays queued for
     * the next one.
     */
    private val pendingLoads: ConcurrentLinkedQueue<JSONObject> = ConcurrentLinkedQueue()
    /**
     * Filled once, on the first recordResource call. It is not reloaded afterwards.
     */
    private var resIds: List<String>? = null

    constructor(webView: WebView,
                channel: String,
                channelId: String,
                isFastLoad: Boolean,
                scene: String,
                extraData: Map<String, String>) : this(webView, channel, channelId, isFastLoad, scene) {
        this.extraData = extraData
        pageInfo = PageLoadInfo(channel, channelId, isFastLoad, scene, extraData)
    }

    constructor(
        initUrl: String,
        webView: WebView,
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData: Map<String, String>
    ) : this(webView, channel, channelId, isFastLoad, scene, extraData) {
        pageInfo.pageUrl = initUrl
    }

    constructor(
        initUrl: String,
        isRealTime: Boolean,
        webView: WebView,
        channel: String,
        channelId: String,
        isFastLoad: Boolean,
        scene: String,
        extraData: Map<String, String>
    ) : this(initUrl, webView, channel, channelId, isFastLoad, scene, extraData) {
        // Realtime is set before the first report, so the initial snapshot is logged when enabled.
        // A non-empty initUrl is needed, because toPerfArray returns null for an empty page URL.
        setRealTime(isRealTime)
        reportRealTime(false)
    }

    init {
        // Runs before every constructor body and registers the bridge under the name the monitor
        // script checks for.
        webView.addJavascriptInterface(WebViewEventBridge(this), "MonitorBridge")
    }

    fun setRealTime(realTime: Boolean) {
        this.realTime = realTime
    }

    private fun notifyLifecycle() {
        this.lifecycleObserver?.onLifecycleChange(
            pageInfo.flags,
            pageInfo.failType,
            pageInfo.failDetail
        )
    }

    /**
     * 监听到DOMContentLoaded时调用
     */
    fun postDomReady() {
        // Always runs on the main thread: directly if already there, otherwise posted to the
        // WebView.
        val action = Runnable {
            this.pageInfo.flags = pageInfo.flags.or(PageLoadInfo.FLAG_DOM_READY)
            this.pageInfo.markDomReady()
            observer?.onPageStart()
            notifyLifecycle()
            reportRealTime(false)
        }
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            action.run()
        } else {
            this.webView.post(action)
        }
    }

    /**
     * 监听到load时调用
     */
    fun postLoad() {
        val action = Runnable {
            // If load arrives without a DOM ready first, DOM ready is recorded first. On the main
            // thread postDomReady runs synchronously, so its stamp and bit come before the load's.
            // Example: flags 1 become 5, then 13.
            if ((pageInfo.flags and PageLoadInfo.FLAG_DOM_READY) == 0) {
                postDomReady()
            }
            pageInfo.flags = pageInfo.flags.or(PageLoadInfo.FLAG_LOADED)
            pageInfo.markLoad()
            observer?.onPageEnd()
            notifyLifecycle()
            reportRealTime(false)
            flushRecords()
        }
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            action.run()
        } else {
            MiniPlayerThreadPool.postOnUI(action)
        }
    }

    fun onUserExit() {
        // The user-exit failure applies only when the flags are exactly STARTED, meaning no DOM
        // ready, load or error was seen. Flags of 5 (started plus DOM ready) are not marked as
        // failed.
        val state = pageInfo.flags
        if (state == PageLoadInfo.FLAG_STARTED) {
            pageInfo.flags = state.or(PageLoadInfo.FLAG_EXITED)
            pageInfo.failType = PageLoadInfo.EVENT_USER_EXIT
            pageInfo.failDetail = ""
        }
        pageInfo.markExit()
        // Logged synchronously with an empty performance field, without evaluating the page's
        // timing script.
        reportPerformance(true)
        reportRealTime(true)
        flushRecords()
    }

    fun setObserver(observer: WebViewCallback) {
        this.observer = observer
    }

    fun setLifecycleObserver(observer: IWebLifecycleObserver) {
        this.lifecycleObserver = observer
    }

    fun updateChannel(channel: String, channelId: String, isFastLoad: Boolean, scene: String, extraData: Map<String, String>) {
        this.extraData = extraData
        pageInfo.update(channel, channelId, isFastLoad, scene, extraData)
    }

    /**
     * 开始界面跳转
     */
    fun onNavigationStart(url: String?) {
        // NONE means there is no previous page to report. Exactly STARTED means the previous page
        // never reached DOM ready, so it is closed as a redirect. Any other value, for example 5,
        // 13, or 3 after onLoadError, is reported and clears firstLoad.
        when (val state = pageInfo.flags) {
            PageLoadInfo.FLAG_NONE -> {
                // first loading
            }
            PageLoadInfo.FLAG_STARTED -> {
                pageInfo.flags = state.or(PageLoadInfo.FLAG_EXITED)
                pageInfo.failType = PageLoadInfo.EVENT_REDIRECT
                pageInfo.failDetail = ""
                reportPerformance(false)
            }
            else -> {
                reportPerformance(false)
                pageInfo.firstLoad = false
            }
        }
        // Must come after the report, because reportPerformance snapshots the previous page's URL
        // and flags before startPage overwrites them.
        pageInfo.startPage(url ?: "")
        pageInfo.markStartNavigation()
        notifyLifecycle()
        reportRealTime(false)
    }

    private fun reportRealTime(isDestroy: Boolean) {
        if (!realTime) {
            return
        }
        // Nothing is logged when pageUrl is empty, because toPerfArray then returns null.
        val perfData = pageInfo.toPerfArray(arrayOf("isDestroy", isDestroy)) ?: return
        Log.i(MonitorConstants.TAG_REALTIME, JSONArray(perfData).toString())
    }

    private fun reportPerformance(isDestroy: Boolean) {
        if (isDestroy) {
            val perfData = pageInfo.toPerfArray(arrayOf("performance", "")) ?: return
            Log.i(MonitorConstants.TAG_PERF, JSONArray(perfData).toString())
        } else {
            // evaluateJavascript delivers its result later, after startPage has already reset
            // pageInfo, so the report uses this snapshot.
            val info = pageInfo.copy()
            webView.evaluateJavascript("if(window && window.performance && window.performance.timing) {window.performance.timing.toJSON()}") {
                reportTiming(info, it)
            }
        }
    }

    private fun reportTiming(info: PageLoadInfo, perfJSON: String?) {
        // A null result from the script is reported as an empty performance value.
        val perfData = info.toPerfArray(arrayOf("performance", perfJSON ?: "")) ?: return
        Log.i(MonitorConstants.TAG_PERF, JSONArray(perfData).toString())
    }

    fun injectMonitorScript(view: WebView?) {
        // Loads the script into the WebView passed in, which need not be the one this proxy
        // registered the bridge on.
        view?.loadUrl(MonitorConstants.MONITOR_SCRIPT)
    }

    fun onLoadError(errorCode: Int, description: String?) {
        pageInfo.flags = pageInfo.flags.or(PageLoadInfo.FLAG_EXITED)
        // WebViewClient.ERROR_CONNECT is reported as netUnavailable, and every other code as
        // loadErr. A null description gives "message: " with nothing after it.
        pageInfo.failType =
            if (errorCode == WebViewClient.ERROR_CONNECT) PageLoadInfo.EVENT_NET_UNAVAILABLE else PageLoadInfo.EVENT_LOAD_ERROR
        pageInfo.failDetail = "code: $errorCode, message: ${description ?: ""}"
        notifyLifecycle()
        reportRealTime(false)
    }

    /**
     * 上报通过截流的资源记录
     */
    fun flushRecords() {
        if (pendingLoads.isEmpty()) {
            return
        }
        // With 100 this always passes. The queue is emptied on both paths, so records are never
        // reported twice.
        if (!shouldSample(100)) {
            pendingLoads.clear()
            return
        }
        val record = JSONObject()
        // Stored as the string form of the records taken from the queue, e.g. "[{...}, {...}]",
        // not as a JSON array. A record added meanwhile stays queued for the next flush.
        val flushed = ArrayList<JSONObject>()
        // Polls until the queue returns null. The elvis break ends the loop without adding a null.
        while (true) flushed.add(pendingLoads.poll() ?: break)
        record.put("resPageLoadList", flushed.toString())
        decorateRecord(record)
        Log.i(MonitorConstants.TAG_PERF, record.toString())
    }

    /**
     * 采样
     */
    fun shouldSample(typeRate: Int): Boolean {
        // typeRate is a percentage. Example: 30 becomes 0.3 and passes when nextDouble() is at
        // most 0.3. A rate of 0 or less never passes, and 100 or more always passes.
        val realRate = typeRate * 0.01
        if (realRate <= 0) return false
        if (realRate >= 1) return true
        return random.nextDouble() <= realRate
    }

    /**
     * 装饰上报的统一数据
     */
    private fun decorateRecord(jsonObject: JSONObject) {
        jsonObject.put("mspm", MonitorConstants.MSPM_VALUE)
        jsonObject.put("category", MonitorConstants.CATEGORY)
        jsonObject.put("type", MonitorConstants.CACHE_TYPE)
        // Uses the page URL at flush time, which for a flush on load or exit is the page the
        // records were queued under.
        jsonObject.put("pageUrl", pageInfo.pageUrl)
        jsonObject.put("appId", appId)
        jsonObject.put("cacheChannel", MonitorConstants.CACHE_CHANNEL)
    }

    /**
     * 记录资源的加载
     */
    fun recordResource(resUrl: String?, isNetRes: Boolean) {
        if (resUrl == null) return
        if (resIds == null) {
            resIds = WebResAgent.allResId
                .filter { it != null && it is String }
                .map { it as String }
        }
        resIds?.let {
            val resIdList = arrayListOf<String>()
            for (id in it) {
                // Matches when the resource URL contains the id's part before its first "_". For
                // example, the id "abc_2" matches any URL containing "abc".
                if (resUrl.contains(id.split("_")[0])) {
                    resIdList.add(id)
                }
            }
            // A URL that matches no known id is not recorded.
            if (resIdList.isEmpty()) return@let
            val webResInfo: WebResInfo? = if (!isNetRes) {
                // Only the first matching id is used to look up the local resource's info.
                val webResId = resIdList[0]
                WebResAgent.getResInfoById(webResId)
            } else {
                null
            }
            val resType = Uri.parse(resUrl)
                .path
                ?.split(".")
                ?.takeIf { s -> s.size > 1 }
                ?.last() ?: "html"
            if ("html" == resType) {
                // Each html resource overwrites appId. A network html resource has no WebResInfo,
                // so it sets appId to "".
                appId = webResInfo?.resID.orEmpty()
            }
            val record = pageInfo.toResJson(resUrl, resType, isNetRes, webResInfo)
            pendingLoads.add(record)
        }
    }
}
