/*
 * Gives a key-value store whose backend is either the storage supplied through SDKConfig or MMKV
 * files opened in multi-process mode. init decides which: it records the supplied backend in impl,
 * or else initializes MMKV, so it should run before any read or write. Every typed getter and
 * setter goes through getMainPreference with the default name declared in MultiProcessSp, so they
 * all share one store.
 */
package com.netease.cloudmusic.minisdkbase.mmkv

import android.content.Context
import android.content.SharedPreferences
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.tencent.mmkv.MMKV

object CMSharedPreferences : MultiProcessSp {
    const val MULTI_PROCESS_SETTINGS_FILE = "multiprocess_settings"

    const val PREFERENCE_NAME_CLOUD_MUSIC = "com.netease.cloudmusic.preferences"

    /**
     * Stays null unless init receives a config with its own storage; while null, every lookup
     * opens an MMKV file by name.
     */
    var impl: MultiProcessSp? = null

    // Falls back to MMKV only when the config does not supply its own storage
    fun init(context: Context, sdkConfig: SDKConfig?) {
        if (sdkConfig?.localPersistentStorage == null) {
            MMKV.initialize(context)
        } else {
            impl = sdkConfig.localPersistentStorage
        }
    }

    override fun getMainPreference(defName: String): SharedPreferences {
        // The delegate's result type is non-null, so the MMKV fallback is taken only when impl is
        // null, and it uses the same defName as the file ID.
        return impl?.getMainPreference(defName) ?: MMKV.mmkvWithID(defName, MMKV.MULTI_PROCESS_MODE)
    }

    override fun getMultiProcessSettingPreference(defName: String): SharedPreferences {
        return impl?.getMultiProcessSettingPreference(defName) ?: MMKV.mmkvWithID(
            defName,
            MMKV.MULTI_PROCESS_MODE
        )
    }

    /**
     * apply queues the write and returns at once, so a failed write is not reported to the caller.
     */
    fun putBoolean(key: String, value: Boolean) =
        getMainPreference().edit().putBoolean(key, value).apply()

    fun getBoolean(key: String, defValue: Boolean = false): Boolean =
        getMainPreference().getBoolean(key, defValue)


    /**
     * Clears only the store under the default main name; stores opened under other names, such as
     * the cookie store, are left as they are.
     */
    fun clear() = getMainPreference().edit().clear().apply()

    fun putInt(key: String, value: Int) =
        getMainPreference().edit().putInt(key, value).apply()

    fun getInt(key: String, defValue: Int) =
        getMainPreference().getInt(key, defValue)

    fun putLong(key: String, value: Long) =
        getMainPreference().edit().putLong(key, value).apply()

    fun getLong(key: String, defValue: Long) =
        getMainPreference().getLong(key, defValue)

    fun putString(key: String, value: String?) =
        getMainPreference().edit().putString(key, value).apply()

    fun getString(key: String, defValue: String? = null): String? =
        getMainPreference().getString(key, defValue)

    fun getAllKeys(defName: String): Array<String>? {
        // Reads the same store as the getters: impl when set, else MMKV in MULTI_PROCESS_MODE.
        return impl?.getMainPreference(defName)?.all?.keys?.toTypedArray()
            ?: MMKV.mmkvWithID(defName, MMKV.MULTI_PROCESS_MODE).allKeys()
    }
}
