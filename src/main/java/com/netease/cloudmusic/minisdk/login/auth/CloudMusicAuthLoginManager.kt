/*
 * Obtains an OAuth authorisation code in one of two ways: through the open SDK's
 * CloudMusicApiClient, or through a web page opened by a deep link whose redirect URL is later
 * handed to parseCodeByUrl. Every request makes a fresh random state and saves it under
 * SP_KEY_GRANT_STATE. The outcome is saved under SP_KEY_GRANT_CODE_STATUS and SP_KEY_GRANT_CODE.
 * Callers receive a Pair of status and code: 200 with a code on success, -1 on cancel, and 0 with
 * no code otherwise. Only one pending callback is kept at a time.
 */
package com.netease.cloudmusic.minisdk.login.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.opensdk.commonv2.CloudMusicApiClient
import com.netease.cloudmusic.opensdk.commonv2.Result

import java.security.SecureRandom

import org.json.JSONException

object CloudMusicAuthLoginManager {

    const val SP_KEY_GRANT_CODE = "sp_key_grant_code"
    const val SP_KEY_GRANT_CODE_STATUS = "sp_key_grant_code_status"
    const val SP_KEY_GRANT_STATE = "sp_key_grant_state"
    /**
     * Holds the single pending caller. A new authByH5 or getAuthCode call replaces any earlier
     * one, and parseCodeByUrl clears it after delivering once.
     */
    var h5AuthCallback: ((Pair<Int, String?>) -> Unit)? = null


    @Throws(JSONException::class)
    private fun getAuthCodeBySDK(redirectUrl: String, callback: (Pair<Int, String?>) -> Unit) {
        // When no application context is available, nothing is sent and the callback never fires.
        val context: Context? = MiniSDKContext.getAppContext().applicationContext
        context?.let {
            val deviceInfo = OAuthConst.getDeviceInfo()
            val cloudMusicApiClient = CloudMusicApiClient(
                it,
                OAuthConst.appId,
                null
            )
            // Each request saves a new state, replacing the previous one, so a redirect that
            // answers an older request no longer matches in parseCodeByUrl.
            cloudMusicApiClient.setState(newGrantState())
                .setClientType(OAuthConst.clientType)
                .setBrand(deviceInfo?.brand)
                .setOs(deviceInfo?.os)
                .setChannel(deviceInfo?.channel)
                .setRedirectUrl(redirectUrl)
                .setSchemaUrl(
                    Uri.encode(
                        "${OAuthConst.appId}://miniui?url="
                    )
                )
                .registerResultCallback { authResult ->
                    when (authResult.status) {
                        Result.STATUS_OK -> {
                            // The status and code are stored before the callback runs, so code
                            // reading the preferences inside the callback already sees them.
                            CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, 200)
                            CMSharedPreferences.putString(SP_KEY_GRANT_CODE, authResult.code)
                            callback.invoke(Pair(200, authResult.code))
                            cloudMusicApiClient.unregisterResultCallback()
                        }
                        // Cancel is reported as -1. Every other non-OK status becomes 0. No code
                        // is passed in either case.
                        Result.STATUS_CANCEL -> {
                            CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, -1)
                            callback.invoke(Pair(-1, null))
                        }
                        else -> {
                            CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, 0)
                            callback.invoke(Pair(0, null))
                        }
                    }
                }
            cloudMusicApiClient.callApi()
        }
    }

    @Throws(JSONException::class)
    fun authByH5(context: Context, callback: (Pair<Int, String?>) -> Unit) {
        // Kept because the result does not come back from this method; it arrives later, when the
        // redirect URL reaches parseCodeByUrl.
        h5AuthCallback = callback
        val deviceInfo = OAuthConst.getDeviceInfo()

        val openCloudMusicPage = "https://oauth.example/g/music-user-collection/unisdk-oauth/index.html?" +
                "clientId=" +
                OAuthConst.appId +
                "&state=" +
                newGrantState() +
                "&clientType=android" +
                "&schemaUrl=" +
                Uri.encode("${OAuthConst.appId}://miniui?url=") +
                "&redirectUrl=" +
                Uri.encode("https://auth.example/64d1ad0e63937917c73125c7/authorized.html") +
        "&os=" +
                deviceInfo?.os +
                "&channel=" +
                deviceInfo?.channel +
                "&brand=" +
                deviceInfo?.brand
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        // The page URL is encoded once more, so its own query string survives intact as the single
        // url parameter of the deep link.
        intent.data = Uri.parse("orpheus://openurl?url=${Uri.encode(openCloudMusicPage)}")
        context.startActivity(intent)
    }

    @Throws(JSONException::class)
    fun getAuthCode(redirectUrl: String, callback: (Pair<Int, String?>) -> Unit) {
        // Also stored as h5AuthCallback, so a redirect passed to parseCodeByUrl can complete this
        // request as well.
        h5AuthCallback = callback
        getAuthCodeBySDK(redirectUrl, callback)
    }

    fun parseCodeByUrl(url: String) {
        val tempUrl = Uri.decode(url)
        // A URL with no code parameter is reported as failure, status 0, and consumes the pending
        // callback.
        if (!tempUrl.contains("code=")) {
            h5AuthCallback?.invoke(Pair(0, null))
            h5AuthCallback = null
            return
        } else {
            // For example, "…?code=ab12&state=K3Q9…" yields "ab12&state=K3Q9…", which is then cut
            // at the first '&' to give "ab12". If there is no '&', the rest of the URL is the
            // code.
            var tempCode = tempUrl.substringAfter("code=")
            if (tempCode.contains("&")) {
                tempCode = tempCode.substring(0, tempCode.indexOf("&"))
            }

            // The redirect must carry back the state of the request this app sent.
            val tempState = tempUrl.substringAfter("state=", "").substringBefore("&")

            // Success needs a non-empty code and a state equal to the one saved by the latest
            // newGrantState. For example, a correct code that arrives with an earlier state still
            // gets status 0 and is not stored.
            if (tempCode.isNotEmpty() && tempState == CMSharedPreferences.getString(SP_KEY_GRANT_STATE)) {
                CMSharedPreferences.putInt(SP_KEY_GRANT_CODE_STATUS, 200)
                CMSharedPreferences.putString(SP_KEY_GRANT_CODE, tempCode)
                h5AuthCallback?.invoke(Pair(200, tempCode))
            } else {
                h5AuthCallback?.invoke(Pair(0, null))
            }
            // Cleared on both branches, so one redirect fires the callback at most once.
            h5AuthCallback = null
        }
    }


    private val secureRandom = SecureRandom()

    private fun getRandomStr(): String {
        // 36 symbols drawn 8 times from SecureRandom give 36^8 = 2,821,109,907,456 possible
        // states.
        val charset = ('0'..'9') + ('A'..'Z')
        return (1..8).map { charset[secureRandom.nextInt(charset.size)] }.joinToString("")
    }

    /** A new state for an authorisation request, saved so that only its answer is taken. */
    private fun newGrantState(): String =
        getRandomStr().also { CMSharedPreferences.putString(SP_KEY_GRANT_STATE, it) }
}
