/*
 * Joins two broadcast paths. LoadManager's chain events reach onLoadEvent, which saves a package
 * whose chain succeeded through untar and turns every finished chain into an ACTION_LOAD_RESULT
 * broadcast. That broadcast, also sent by sendLoadResult and startFetch, answers and drops the
 * listeners that load queued for the resID. load answers from the cache when it can; otherwise it
 * looks the package up in the server list and starts it through FastPreLoadTask.
 */
package com.netease.cloudmusic.core.webcache.res.load

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.netease.cloudmusic.core.load.LoadEvent
import com.netease.cloudmusic.core.load.LoadManager
import com.netease.cloudmusic.core.webcache.FastPreLoadTask
import com.netease.cloudmusic.core.webcache.LoadResListener
import com.netease.cloudmusic.core.webcache.LoadWork
import com.netease.cloudmusic.core.webcache.WebResCache
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool
import com.netease.cloudmusic.mini.common.registerNotExportedReceiver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the web-resource loads: the preload of the whole list and the load of one package. Stores
 * each package whose chain has finished (untarred) and tells the waiting listeners.
 */
class WebResLoader(
    private val context: Context,
    private val platform: String,
    private val cache: WebResCache,
    private val mainProcess: Boolean,
    private val webCacheDomain: String
) {
    /**
     * Listeners waiting per resID. The whole list is taken out when that resID's result broadcast
     * arrives, so each listener is answered once and a later load starts a new list.
     */
    private val listeners = ConcurrentHashMap<String, MutableList<LoadResListener>>()

    init {
        LoadManager.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onLoadEvent(LoadManager.parseReceivedIntent(intent))
            }
        })
        val filter = IntentFilter(ACTION_LOAD_RESULT)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val resId = intent.getStringExtra(EXTRA_RES_ID) ?: return
                val success = intent.getBooleanExtra(EXTRA_SUCCESS, false)
                // remove answers every listener queued for the resID with one result, including
                // those from several load calls for the same package; a broadcast with no waiting
                // listeners does nothing.
                listeners.remove(resId)?.forEach {
                    if (success) it.onSuccess() else it.onError(intent.getStringExtra(EXTRA_STEP))
                }
            }
        }
        context.registerNotExportedReceiver(receiver, filter)
    }

    private fun onLoadEvent(event: LoadEvent) {
        if (event.type != LoadEvent.TYPE_CHAIN_FINISHED) return
        val transaction = event.transaction ?: return
        @Suppress("DEPRECATION")
        val resInfo = transaction.getSerializable(KEY_RES_INFO) as? WebResInfo ?: return
        val step = transaction.getString(KEY_STEP)
        // Success needs both a succeeded chain and untar as the recorded step. A chain that
        // succeeded but recorded another step counts as a failure, and that step name reaches
        // onError.
        val success = event.state == LoadWork.STATUS_SUCCEEDED && step == STEP_LAST
        if (success) {
            MiniPlayerThreadPool.executeTask { cache.saveResInfo(resInfo) }
        }
        // Every finished chain whose transaction carries a WebResInfo is reported, failed ones
        // too; a missing step goes out as an empty string.
        startFetch(context, resInfo, success, step ?: "")
    }

    /**
     * Syncs every listed package with the server, in the main process only.
     */
    fun preload() {
        if (!mainProcess) return
        MiniPlayerThreadPool.executeTask {
            FastPreLoadTask(context, platform, cache, webCacheDomain).run()
        }
    }

    /**
     * Loads one package; a stored one of the asked version (any, when null) answers at once.
     */
    fun load(resId: String, versionCode: String?, listener: LoadResListener) {
        MiniPlayerThreadPool.executeTask {
            val local = cache.getResInfo(resId)
            // The stored copy counts only when cache.file.hasResDir also agrees. For example,
            // stored version 3 answers at once for versionCode 3 or null, while versionCode 4 goes
            // on to the server list.
            if (local != null && (versionCode == null || versionCode == local.resVersion) && cache.file.hasResDir(local)) {
                listener.onSuccess()
                return@executeTask
            }
            val task = FastPreLoadTask(context, platform, cache, webCacheDomain)
            val remote = task.fetchResList()?.resInfos?.find { it.resID == resId }
            if (remote == null) {
                listener.onError("$resId is not listed")
                return@executeTask
            }
            listeners.getOrPut(resId) { CopyOnWriteArrayList() }.add(listener)
            // Maps each listed domain to this resID: domains a and b give {a=resId, b=resId}, and
            // no domains add nothing.
            cache.putUrlResIdMap(remote.domains.orEmpty().associateWith { resId })
            task.loadResource(task.toWebResInfo(remote, local), local)
        }
    }

    companion object {
        private const val ACTION_LOAD_RESULT = "com.netease.cloudmusic.core.webcache.LOAD_RESULT"
        private const val EXTRA_RES_ID = "res_id"
        private const val EXTRA_SUCCESS = "success"
        private const val EXTRA_STEP = "load_step"
        private const val KEY_RES_INFO = "res_info"
        private const val KEY_STEP = "load_step"
        private const val STEP_LAST = "untar"

        /** Tells the listeners of resInfo that its load is over. */
        @JvmStatic
        fun sendLoadResult(context: Context, resInfo: WebResInfo, success: Boolean) {
            startFetch(context, resInfo, success, "load")
        }

        /** Reports the outcome of a load step ("fetch", a chain's step) for resInfo. */
        @JvmStatic
        fun startFetch(context: Context, resInfo: WebResInfo, success: Boolean, step: String) {
            // setPackage limits delivery to this app's receivers, which can sit in any of its
            // processes, so a load finishing in one process answers listeners waiting in another.
            val intent = Intent(ACTION_LOAD_RESULT)
                .setPackage(context.packageName)
                .putExtra(EXTRA_RES_ID, resInfo.resID)
                .putExtra(EXTRA_SUCCESS, success)
                .putExtra(EXTRA_STEP, step)
            context.sendBroadcast(intent)
        }
    }
}
