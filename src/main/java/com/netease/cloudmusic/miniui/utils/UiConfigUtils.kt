/*
 * Chooses the page the mini player loads. Non-debug builds always get the fixed page. Debug builds
 * read a preference override, the local or the remote key chosen by isLocal.
 */
package com.netease.cloudmusic.miniui.utils

import com.netease.cloudmusic.mini.common.isAppDebug
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.miniui.constant.UiConst

object UiConfigUtils {

    var isLocal = false

    fun getLoadUrl(): String {
        if (isAppDebug()) {
            return if (isLocal) {
                // A null stored value falls back to the default, so the result is never null.
                CMSharedPreferences.getString(UiConst.SP_TEST_LOAD_URL_LOCAL, UiConst.DEFAULT_URL) ?: UiConst.DEFAULT_URL
            } else {
                CMSharedPreferences.getString(UiConst.SP_TEST_LOAD_URL_REMOTE, "https://miniplayer.example/index.html") ?: "https://miniplayer.example/index.html"
            }
        }
        return "https://miniplayer.example/index.html"
    }
}
