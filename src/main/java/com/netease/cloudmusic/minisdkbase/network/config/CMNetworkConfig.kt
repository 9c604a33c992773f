/*
 * Builds and holds the shared OkHttpClient: a dispatcher running on a KThreadPool executor, one
 * timeout from NetworkConstants for read, write and connect, CMCookieStore as cookie jar, three
 * connection specs, and the access-token and signing interceptors in a fixed order. Setting
 * openLog builds a new client, adding a body-level logger when it is true. The two handler fields
 * are not read while building.
 */
package com.netease.cloudmusic.minisdkbase.network.config

import com.netease.cloudmusic.mini.common.KThreadPool
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.internal.Util
import com.netease.cloudmusic.minisdkbase.AccessTokenRefreshInterceptor
import com.netease.cloudmusic.minisdkbase.InitAccessTokenInterceptor
import com.netease.cloudmusic.minisdkbase.NetworkConstants
import com.netease.cloudmusic.minisdkbase.SignRequestInterceptor
import com.netease.cloudmusic.minisdkbase.network.interceptor.IAccessTokenRefreshHandler
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler
import java.util.concurrent.TimeUnit

object CMNetworkConfig {

    private fun configOKHttpClient(): OkHttpClient {
        val builder = configBuilder()
        val client = builder.build()
        // Raises OkHttp's per-host limit from its default of 5 to 20 concurrent requests; the
        // dispatcher's overall limit is unchanged.
        client.dispatcher().setMaxRequestsPerHost(20)
        return client
    }

    private fun configBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // Dispatcher threads are named "OkHttp Dispatcher" and are not daemon threads.
        val threadFactory = Util.threadFactory("OkHttp Dispatcher", false)
        val miniOkHttpExecutor = KThreadPool.okHttpExecutor(threadFactory)
        builder.dispatcher(Dispatcher(miniOkHttpExecutor))
        builder.readTimeout(NetworkConstants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(NetworkConstants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .connectTimeout(NetworkConstants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
        builder.cookieJar(CMCookieStore)
        // CLEARTEXT is what lets plain http URLs connect; the two TLS specs cover https.
        builder.connectionSpecs(
            listOf(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT
            )
        )

        // Interceptors run in the order added, so the logger added last sees the request after
        // tokens and signing have been applied.
        builder.addInterceptor(InitAccessTokenInterceptor())
        builder.addInterceptor(AccessTokenRefreshInterceptor())
        builder.addInterceptor(SignRequestInterceptor())

        // During the object's first initialization openLog has not been assigned yet and reads as
        // false, so the first client has no logger.
        if (openLog) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(interceptor)
        }
        return builder
    }

    /**
     * Rebuilt when openLog is set; clients already built from it (CMRetrofit's) keep their settings.
     */
    var okHttpClient: OkHttpClient = configOKHttpClient()

    var accessTokenRefreshHandler: IAccessTokenRefreshHandler? = null
    var noAccessTokenHandler: INoAccessTokenHandler? = null
    var openLog: Boolean = false
        set(value) {
            field = value
            // Every assignment, even of an unchanged value, builds a new client with a new
            // Dispatcher.
            okHttpClient = configOKHttpClient()
        }
}
