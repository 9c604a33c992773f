/*
 * Stores two values from the resource list in private SharedPreferences, which are opened lazily
 * from the app context on first use.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.content.SharedPreferences
import com.netease.cloudmusic.mini.common.MiniSDKContext

/**
 * What the last resource list said: whether offline packages may be used, and the split info.
 */
object FastWebConfig {
    private const val PREFS_NAME = "fast_web_config"
    private const val KEY_STATE = "res_list_state"
    private const val KEY_SPLIT_INFO = "split_info"

    private val sp: SharedPreferences by lazy {
        MiniSDKContext.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    val isEnabled: Boolean
        get() = sp.getBoolean(KEY_STATE, true)

    fun updateResListState(enabled: Boolean) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        sp.edit().putBoolean(KEY_STATE, enabled).apply()
    }

    fun saveSplitInfo(splitInfo: String) {
        sp.edit().putString(KEY_SPLIT_INFO, splitInfo).apply()
    }
}
