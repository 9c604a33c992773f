/*
 * Reads the app credentials from GlobalConfigsProvider and persists device info as JSON in
 * CMSharedPreferences. checkOAuthConfig and initDeviceInfo report as Triple(ok, code, message):
 * true, 0 and an empty message on success, false with 1002 or 1001 and text on failure.
 * getDeviceInfo returns non-null only after initDeviceInfo has stored the JSON it parses.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import org.json.JSONException
import org.json.JSONObject

/**
 * 授权相关通用常量
 */
object OAuthConst {

    private const val ERROR_MSG_APP_INFO_NULL = "AppId，appSecret and priKey could not be null or empty!"
    private const val ERROR_MSG_DEVICE_INFO_NULL = "DeviceInfo could not be null!"
    const val ERROR_MSG_UN_SUPPORT_DEVICE = "MiniPlayer need android os not lower than 6.0"
    const val ERROR_MSG_UN_SUPPORT_PLAY_COMMAND = "UnSupport play command!"

    const val SP_KEY_DEVICE_INFO = "sp_key_device_info"

    /**
     * This and the next three are computed getters, so each read returns the current sdkConfig
     * value, not a copy taken at startup.
     */
    val appId: String
        get() {
            return GlobalConfigsProvider.sdkConfig.appId
        }

    val appSecret: String
        get() {
            return GlobalConfigsProvider.sdkConfig.appSecret
        }

    val priKey: String
        get() {
            return GlobalConfigsProvider.sdkConfig.rsaPriKey
        }

    val clientType: String
        get() {
            return GlobalConfigsProvider.sdkConfig.clientType
        }

    fun checkOAuthConfig(): Triple<Boolean, Int, String?> {
        if (appId.isBlank()
            || appSecret.isBlank()
            || priKey.isBlank()
            || clientType.isBlank()
        ) {
            // A single blank field, including one that is only whitespace, fails the whole check
            // with 1002.
            return Triple(false, 1002, ERROR_MSG_APP_INFO_NULL)
        }
        return Triple(true, 0, "")
    }

    @Throws(JSONException::class)
    fun getDeviceInfo(): DeviceInfo? {
        val deviceInfoStr = CMSharedPreferences.getString(SP_KEY_DEVICE_INFO)
        // Nothing stored yet gives null rather than a parse attempt.
        if (deviceInfoStr.isNullOrEmpty()) return null
        // Malformed JSON, or any of the nine keys read below being absent, throws JSONException to
        // the caller.
        val jsonObj = JSONObject(deviceInfoStr)
        val deviceInfo = DeviceInfo.Builder()
            .channel(jsonObj.getString("channel"))
            .deviceId(jsonObj.getString("deviceId"))
            .deviceType(jsonObj.getString("deviceType"))
            .appVer(jsonObj.getString("appVer"))
            .os(jsonObj.getString("os"))
            .brand(jsonObj.getString("brand"))
            .model(jsonObj.getString("model"))
            .clientIp(jsonObj.getString("clientIp"))
            .build()
        deviceInfo.osVer = jsonObj.getString("osVer")
        return deviceInfo
    }

    fun initDeviceInfo(deviceInfo: DeviceInfo?): Triple<Boolean, Int, String?> {
        if (deviceInfo == null) {
            return Triple(false, 1001, ERROR_MSG_DEVICE_INFO_NULL)
        }
        // Overwrites earlier device info; getDeviceInfo needs toJson to emit every key it reads,
        // osVer included.
        CMSharedPreferences.putString(SP_KEY_DEVICE_INFO, deviceInfo.toJson().toString())
        return Triple(true, 0, "")
    }

}
