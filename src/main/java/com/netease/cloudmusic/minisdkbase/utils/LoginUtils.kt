/*
 * Login state read from stored preferences. A non-blank access token means logged in, and the
 * key_has_login flag then splits that into a signed-in user or a guest. Without a token, both
 * finer checks return false whatever the flag says.
 */
package com.netease.cloudmusic.minisdkbase.utils

import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object LoginUtils {
    /**
     * 是否已登录（包括登录状态和游客状态）
     */
    fun isLogin(): Boolean {
        val accessToken = CMSharedPreferences.getString("accessToken")
        return !accessToken.isNullOrBlank()
    }

    /**
     * 是否是登录状态
     */

    fun isUserLogin(): Boolean {
        return isLogin() && CMSharedPreferences.getBoolean("key_has_login")
    }

    /**
     * 是否是游客状态
     */

    fun isAnonymousLogin(): Boolean {
        return isLogin() && !CMSharedPreferences.getBoolean("key_has_login")
    }

}
