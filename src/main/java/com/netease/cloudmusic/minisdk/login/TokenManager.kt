/*
 * Refreshes the stored access token by sending the saved refresh token with the SDK's app id and
 * secret. There are two paths. The coroutine path, refreshTokenAsync into refreshToken, only calls
 * the server when a user is logged in and the token check reports expiry, and on any failure it
 * simply gives up. The blocking path, refreshTokenSync, skips the expiry check and falls back to
 * LoginManager.anonymousLogin when the refresh fails. Both paths hand a returned token to
 * saveSpByLogin.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.minisdk.AuthApi
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import com.netease.cloudmusic.minisdkbase.utils.TokenCheckUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TokenManager {

    const val TAG = "TokenManager"

    /**
     * Returns at once. The refresh runs on Dispatchers.IO inside the SDK-wide scope, so how long
     * it lives follows that scope and not the caller.
     */
    fun refreshTokenAsync() {
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO) {
            refreshToken()
        }
    }

    suspend fun refreshToken() {
        if (!LoginUtils.isUserLogin()) {
            MiniSDKLogUtils.i(TAG, "refreshToken no user login")
            return
        }
        // While the token is still valid, no request is made at all.
        if (!TokenCheckUtils.isTokenExpire()) {
            return
        }
        val apiService: AuthApi = CMRetrofit.retrofit.create(AuthApi::class.java)
        // Only the request itself is guarded; processing the result happens outside.
        val apiResult: ApiResult<AccessToken> = try {
            // A missing refresh token is sent as an empty string instead of skipping the request.
            apiService.refreshToken(
                MiniPlayerSDK.appId,
                MiniPlayerSDK.appSecret,
                CMSharedPreferences.getString("key_refresh_token") ?: ""
            )
        } catch (e: Throwable) {
            MiniSDKLogUtils.e(TAG, "refreshToken error: ${e.message}")
            e.printStackTrace()
            // A thrown error ends the refresh with no retry and no anonymous-login fallback,
            // unlike refreshTokenSync.
            return
        }
        // A failed result, or a success without data, leaves the stored token as it was.
        if (apiResult.isSuccess) {
            MiniSDKLogUtils.i(TAG, "refreshToken success")
            apiResult.data?.let {
                saveSpByLogin(it, 1002)
            }
        }
    }

    /**
     * Blocks the calling thread inside execute() until the response arrives. The caller's scene
     * reaches saveSpByLogin only on success.
     */
    fun refreshTokenSync(scene: Int) {
        if (!LoginUtils.isUserLogin()) {
            MiniSDKLogUtils.i(TAG, "refreshTokenSync no user login")
            return
        }
        MiniSDKLogUtils.i(TAG, "refreshTokenSync")
        val apiService: AuthApi = CMRetrofit.retrofit.create(AuthApi::class.java)
        try {
            val apiResult: ApiResult<AccessToken>? = apiService.refreshTokenCall(
                MiniPlayerSDK.appId,
                MiniPlayerSDK.appSecret,
                CMSharedPreferences.getString("key_refresh_token") ?: ""
            ).execute().body()
            // Retrofit's body() is null for a non-2xx response, so that case also lands in the
            // else branch and logs a null code.
            if (apiResult != null && apiResult.isSuccess) {
                apiResult.data?.let {
                    MiniSDKLogUtils.i(TAG, "refreshTokenSync success")
                    saveSpByLogin(it, scene)
                }
            } else {
                MiniSDKLogUtils.i(TAG, "refreshTokenSync error, code : ${apiResult?.code}")
                LoginManager.anonymousLogin(scene = 1001)
            }
        } catch (e: Throwable) {
            MiniSDKLogUtils.e(TAG, "refreshTokenSync error: ${e.message}")
            e.printStackTrace()
            // Network and parsing errors take the same fallback, always with scene 1001 rather
            // than the caller's scene.
            LoginManager.anonymousLogin(scene = 1001)
        }
    }
}
