/*
 * Device helpers: a lazily built Android release string for requests, and a check that fails SDK
 * init below Android M. The release string loses every character with a code point from 0 to 32
 * and is then UTF-8 URL-encoded. It falls back to "unknown" when the release is null, empty or
 * only whitespace.
 */
package com.netease.cloudmusic.minisdkbase.utils

import android.annotation.SuppressLint
import android.os.Build
import com.netease.cloudmusic.minisdkbase.bean.MiniPlayerSDKException
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.init.CMInitErrorCode
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object DeviceUtils {
    val systemVersion: String by lazy {
        validateAndEncode(Build.VERSION.RELEASE)
    }

    /**
     * 校验并编码
     */
    @SuppressLint("DefaultLocale")
    private fun validateAndEncode(unicode: String?): String {
        if (unicode == null || unicode.isEmpty()) {
            return "unknown"
        }
        if (unicode.trim().isEmpty()) { //仅有空格
            return "unknown"
        }

        //判断是否有控制字符
        val buffer = StringBuffer()
        // Each UTF-16 unit above 32 is kept, so surrogate pairs survive, and inner spaces are
        // dropped too, so "8.1 beta" becomes "8.1beta".
        for (i in 0 until unicode.length) {
            val code = Character.codePointAt(unicode, i)
            val isControlOrSpace = code in 0..32
            if (!isControlOrSpace) {
                buffer.append(unicode[i])
            }
        }

        var result: String? = null
        try {
            result = URLEncoder.encode(buffer.toString(), "utf-8") //进行编码
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            result = buffer.toString()
        }

        if (result== null || result.isEmpty()) {
            result = "unknown"
        }

        return result
    }

    /**
     * On API levels below 23, reports ERROR_CODE_DEVICE_UN_SUPPORT through the init callback if
     * one is set, and returns false even when there is no callback.
     */
    fun checkBuild(sdkConfig: SDKConfig): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val errMsg = OAuthConst.ERROR_MSG_UN_SUPPORT_DEVICE
            sdkConfig.sdkInitCallback?.onError(
                ERROR(
                    MiniPlayerSDKException(errMsg),
                    CMInitErrorCode.ERROR_CODE_DEVICE_UN_SUPPORT,
                    errMsg
                )
            )
            return false
        }

        return true
    }
}
