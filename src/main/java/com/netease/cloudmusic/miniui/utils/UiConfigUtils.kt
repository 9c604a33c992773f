package com.netease.cloudmusic.miniui.utils

import com.netease.cloudmusic.mini.common.isAppDebug
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object UiConfigUtils {

    var isLocal = false

    /**
     * Debug builds read an override URL from preferences, using the built-in default when none is
     * stored. Release builds always return the fixed URL.
     */
    fun getLoadUrl(): String {
        if (isAppDebug()) {
            return if (isLocal) {
                CMSharedPreferences.getString("sp_test_load_url_local", "http://203.0.113.10:3333/index.html") ?: "http://203.0.113.10:3333/index.html"
            } else {
                CMSharedPreferences.getString("sp_test_load_url_remote", "https://miniplayer.example/index.html") ?: "https://miniplayer.example/index.html"
            }
        }
        return "https://miniplayer.example/index.html"
    }
}
