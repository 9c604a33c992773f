/*
 * Persists login tokens in CMSharedPreferences and announces them with a refresh-login broadcast.
 * The anonymous variant also resets the refresh token, expiry and profile, while clearData wipes
 * every stored preference.
 */
package com.netease.cloudmusic.minisdk.login

import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdk.utils.BroadcastUtils
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.user.Session

fun clearData() {
    CMSharedPreferences.clear()
}

fun saveSpByAnonymousLogin(accessToken: String?, scene: Int) {
    CMSharedPreferences.putString("accessToken", accessToken)
    // An anonymous session keeps no refresh token, a zero expiry and key_has_login set to false,
    // which overwrites any earlier account's values.
    CMSharedPreferences.putString("key_refresh_token", null)
    CMSharedPreferences.putLong("key_expire_time", 0)
    CMSharedPreferences.putBoolean("key_has_login", false)
    Session.updateProfileByJson(null)
    BroadcastUtils.sendRefreshLoginBroadcast(
        AccessToken(
            accessToken,
            null,
            0,
            true,
            0
        ),
        scene
    )
}

fun saveSpByLogin(accessToken: AccessToken?, scene: Int) {
    CMSharedPreferences.putString("accessToken", accessToken?.accessToken)
    CMSharedPreferences.putString("key_refresh_token", accessToken?.refreshToken)
    // expiredTime is treated as an absolute time in seconds, for example 100 → 100000 ms.
    // Otherwise expiresTime is a duration in seconds added to now, for example 7200 → now +
    // 7200000. With neither value, 0 is stored.
    val expireTime: Long = if (accessToken?.expiredTime != null) {
        (accessToken.expiredTime ?: 0) * 1000
    } else {
        accessToken?.expiresTime?.times(1000)?.plus(System.currentTimeMillis()) ?: 0
    }
    CMSharedPreferences.putLong("key_expire_time", expireTime)
    CMSharedPreferences.putBoolean("key_has_login", true)
    // Broadcasts the original expiresTime alongside the computed expireTime; the fourth argument
    // is false here and true in saveSpByAnonymousLogin.
    BroadcastUtils.sendRefreshLoginBroadcast(
        AccessToken(
            accessToken?.accessToken, accessToken?.refreshToken,
            accessToken?.expiresTime, false, expireTime
        ), scene
    )
}
