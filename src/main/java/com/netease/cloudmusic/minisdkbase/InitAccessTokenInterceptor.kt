/*
 * Before every request except the anonymous login call, makes sure an access token is stored in
 * CMSharedPreferences, calling the no-token handler under initLock when none is found. The request
 * then proceeds whether or not a token was obtained. The token check runs once before taking the
 * lock and again after, so threads that queued while another thread obtained a token do not call
 * the handler a second time.
 */
package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import okhttp3.Interceptor
import okhttp3.Response
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import java.util.concurrent.locks.ReentrantLock

class InitAccessTokenInterceptor: Interceptor {

    companion object {
        const val TAG = "InitAccessTokenInterceptor"
        val initLock = ReentrantLock()
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val reqUrl = request.url().toString()
        // Any URL containing the anonymous login path skips the token check entirely and goes
        // straight to proceed.
        if (!isAnonymousLoginUrl(reqUrl)) {
            if (hasNoAccessToken()) {
                // 当前线程未持有锁时，进入请求流程前加锁
                if (initLock.holdCount == 0) {
                    // A thread that already holds initLock, for example through a nested request
                    // on the same thread, skips the handler and proceeds directly.
                    MiniSDKLogUtils.i(TAG, "Before Lock url:$reqUrl， thread:${Thread.currentThread().id}")
                    initLock.lock()
                    MiniSDKLogUtils.i(TAG, "Lock Url:$reqUrl， thread:${Thread.currentThread().id}")
                    try {
                        if (hasNoAccessToken()) {
                            CMNetworkConfig.noAccessTokenHandler?.onNoAccessTokenHandle()
                        }
                    } finally {
                        MiniSDKLogUtils.i(TAG, "Unlock Url:$reqUrl， thread:${Thread.currentThread().id}")
                        initLock.unlock()
                    }
                }
            }
        }
        return chain.proceed(request)
    }

    fun isAnonymousLoginUrl(reqUrl: String): Boolean {
        return reqUrl.contains("/openapi/music/basic/oauth2/login/anonymous")
    }

    fun hasNoAccessToken(): Boolean {
        val accessToken = CMSharedPreferences.getString("accessToken")
        // A null, empty or whitespace-only stored value all count as no token.
        return accessToken.isNullOrBlank()
    }

}
