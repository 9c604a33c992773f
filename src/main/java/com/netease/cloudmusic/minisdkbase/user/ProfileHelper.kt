/*
 * Fetches the current user's details from the remote user API, stores them through
 * Session.updateProfile, then broadcasts the stored profile JSON to receivers in this app's own
 * package. refreshUserData is the only public entry point, and it catches any failure from the
 * request, the store or the broadcast and prints it, so callers never receive an exception.
 */
package com.netease.cloudmusic.minisdkbase.user

import android.content.Intent
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.user.bean.Profile
import com.netease.cloudmusic.minisdkbase.user.bean.UserApi

object ProfileHelper {
    private const val ACTION_REFRESH_USER = "com.miniplayer.refreshUserInfo"
    private const val KEY_USER_INFO = "userInfo"

    private fun sendRefreshUserInfoBroadcast() {
        val context = MiniSDKContext.getAppContext()
        val intent = Intent()
        intent.action = ACTION_REFRESH_USER
        intent.setPackage(context.packageName)
        // The extra is read back from the store that Session.updateProfile has just written, so
        // this broadcast must be sent only after that update.
        intent.putExtra(KEY_USER_INFO, CMSharedPreferences.getString(Session.KEY_PROFILE))
        context.sendBroadcast(intent)
    }

    suspend fun refreshUserData() {
        runCatching {
            val userRemoteApi = CMRetrofit.retrofit.create(UserApi::class.java)
            val result = userRemoteApi.fetchUserDetail().data
            // A response with null data leaves the cached profile untouched and sends no
            // broadcast.
            if (result != null) {
                Session.updateProfile(result)
                sendRefreshUserInfoBroadcast()
            }
        }.onFailure {
            it.printStackTrace()
        }
    }
}
