/*
 * Defines the storage backend contract: a store looked up by name, with the multi-process settings
 * store defaulting to that same lookup under its own name.
 */
package com.netease.cloudmusic.minisdkbase.mmkv

import android.content.SharedPreferences

interface MultiProcessSp {
    fun getMainPreference(defName: String = "com.netease.cloudmusic.preferences"): SharedPreferences

    fun getMultiProcessSettingPreference(defName: String = "multiprocess_settings"): SharedPreferences {
        return getMainPreference(defName)
    }
}
