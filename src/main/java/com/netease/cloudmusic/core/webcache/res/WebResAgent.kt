/*
 * Acts as the single process-wide entry point for web resource caching. `init` builds one
 * `WebResCache` and hands it to both a `WebResLoader` and a `WebResInterceptor`, so lookups, loads
 * and request interception all see the same cache. Until `init` runs, every field is null, and the
 * other methods return null or an empty set, or do nothing. In the main process it also listens
 * for a non-exported broadcast carrying an app id, and removes that app's resources from the cache
 * on a pool thread.
 */
package com.netease.cloudmusic.core.webcache.res

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.webkit.WebResourceResponse
import com.netease.cloudmusic.core.webcache.FastWebConfig
import com.netease.cloudmusic.core.webcache.IWebResAgent
import com.netease.cloudmusic.core.webcache.LoadResListener
import com.netease.cloudmusic.core.webcache.WebResCache
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.WebResInterceptor
import com.netease.cloudmusic.core.webcache.res.load.WebResLoader
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.mini.common.INoProguard
import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool
import com.netease.cloudmusic.mini.common.registerNotExportedReceiver
import java.io.Serializable

object WebResAgent : IWebResAgent, Serializable, INoProguard {
    const val TAG = "WebResAgent"
    private const val ACTION_DEL_MP_RES = "com.netease.cloudmuisc.core.webcache.DEL_MP_RES"
    private const val EXTRA_APP_ID = "app_id"

    private var interceptor: WebResInterceptor? = null
    private var cache: WebResCache? = null
    private var loader: WebResLoader? = null

    /**
     * Runs on `MiniPlayerThreadPool`, so the cache removal stays off the broadcast thread. An
     * intent without the app id extra is ignored, as is any intent that arrives before `init`.
     */
    internal fun delMpRes(intent: Intent) {
        MiniPlayerThreadPool.executeTask {
            intent.getStringExtra(EXTRA_APP_ID)?.let {
                cache?.removeApp(it)
            }
        }
    }

    override fun init(
        context: Context,
        config: WebResConfig,
        mainProcess: Boolean,
        urlResIdMap: Map<String, String>
    ) {
        val cache = WebResCache(context, config.basePath, urlResIdMap)
        this.cache = cache
        loader = WebResLoader(
            context, config.platform, cache, mainProcess, config.webCacheDomain
        )
        interceptor = WebResInterceptor(cache)

        // The delete receiver is registered only when `mainProcess` is true, so broadcasts of this
        // action are handled by the main process alone.
        if (mainProcess) {
            context.registerNotExportedReceiver(DelMpResReceiver(), IntentFilter(ACTION_DEL_MP_RES))
        }
    }

    override val allResId: Set<Any>
        get() {
            return cache?.allResIds ?: emptySet<Any>()
        }

    override fun getResInfoById(resId: String): WebResInfo? {
        return cache?.getResInfo(resId)
    }

    /**
     * Returns null before `init`, since the interceptor is still unset.
     */
    override fun getRes(url: String?): WebResourceResponse? {
        return interceptor?.intercept(url)
    }

    override fun preload() {
        loader?.run {
            preload()
        }
    }

    override fun loadRes(resId: String, versionCode: String?, listener: LoadResListener) {
        loader?.run {
            load(resId, versionCode, listener)
        }
    }

    override fun intercept() = FastWebConfig.isEnabled

    class DelMpResReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            delMpRes(intent)
        }
    }
}
