/*
 * Performs the anonymous login against AuthApi in three styles: fire-and-forget in
 * MiniPlayerSDK.sdkScope, a suspending call that returns a result pair, and a blocking call on the
 * current thread. Each one skips the request when it is not forced and LoginUtils.isLogin()
 * returns true. On a successful response with data, each passes the access token and scene to
 * saveSpByAnonymousLogin, which stores the token and broadcasts the change.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.minisdk.AuthApi
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LoginManager {

    private const val TAG = "LoginUtils"

    /**
     * Returns at once, and the outcome is only logged, so the caller cannot learn whether the
     * login succeeded.
     */
    fun anonymousLogin(isForceLogout: Boolean = false, scene: Int) {
        MiniSDKLogUtils.d(TAG, "anonymousLogin, isForceLogout : $isForceLogout")
        if (!isForceLogout && LoginUtils.isLogin()) {
            return
        }
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
            val api = CMRetrofit.retrofit.create(AuthApi::class.java)
            val response = runCatching {
                api.loginAnonymous(MiniPlayerSDK.appId)
            }
            response.onFailure {
                MiniSDKLogUtils.d(TAG, "anonymousLogin error ${it.message}")
                it.printStackTrace()
            }
            // Nothing is saved when the call threw, when isSuccess is false or when data is null.
            response.getOrNull()?.let { apiResult ->
                if (apiResult.isSuccess) {
                    MiniSDKLogUtils.d(TAG, "anonymousLogin success")
                    apiResult.data?.let {
                        saveSpByAnonymousLogin(it.accessToken, scene)
                    }
                }
            }
        }
    }

    /**
     * Unlike anonymousLogin, this does not catch exceptions from loginAnonymous, so they reach the
     * caller. The pair is (true, null) when the user is already logged in or after the token is
     * saved, and otherwise (false, ERROR) built from the result's exception, code and message.
     */
    suspend fun anonymousLoginJob(isForceLogout: Boolean = false, scene: Int): Pair<Boolean, ERROR?> {
        return withContext(Dispatchers.IO) {
            MiniSDKLogUtils.d(TAG, "anonymousLoginJob")
            if (!isForceLogout && LoginUtils.isLogin()) {
                return@withContext Pair(true, null)
            }
            val api = CMRetrofit.retrofit.create(AuthApi::class.java)
            val result = api.loginAnonymous(MiniPlayerSDK.appId)
            if (result.isSuccess) {
                MiniSDKLogUtils.d(TAG, "anonymousLoginJob success")
                result.data?.let {
                    saveSpByAnonymousLogin(it.accessToken, scene)
                    return@withContext Pair(true, null)
                }
            }
            // Also reached when isSuccess is true but data is null.
            return@withContext Pair(false, ERROR(result.exception, result.code, result.message))
        }
    }

    /**
     * Blocks the calling thread until the HTTP exchange finishes; exceptions are caught and only
     * logged.
     */
    fun anonymousLoginSync(isForceLogout: Boolean = false, scene: Int) {
        MiniSDKLogUtils.d(TAG, "anonymousLoginSync")
        if (!isForceLogout && LoginUtils.isLogin()) {
            return
        }
        val api = CMRetrofit.retrofit.create(AuthApi::class.java)
        val response = runCatching {
            // body() is null for a non-2xx response, which saves nothing, just like an
            // unsuccessful result.
            val apiResult = api.loginAnonymousCall(MiniPlayerSDK.appId).execute().body()
            if (apiResult != null && apiResult.isSuccess) {
                MiniSDKLogUtils.d(TAG, "anonymousLogin success")
                apiResult.data?.let { saveSpByAnonymousLogin(it.accessToken, scene) }
            }
        }
        response.onFailure {
            MiniSDKLogUtils.d(TAG, "anonymousLoginSync error ${it.message}")
            it.printStackTrace()
        }
    }

}
