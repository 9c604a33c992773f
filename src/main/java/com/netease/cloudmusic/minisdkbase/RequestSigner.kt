/*
 * Rewrites GET and POST requests into signed form. The original query or form fields are packed
 * into one JSON string sent as bizContent. Common fields are then added: app id, sign type,
 * timestamp, device info, and the access token when one is stored. Every resulting parameter is
 * passed to SignUtils.sign, and the signature is appended as sign. The results are written into
 * the caller's Request.Builder; the original request is only read.
 */
package com.netease.cloudmusic.minisdkbase

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.oauth.SignUtils
import org.json.JSONObject

object RequestSigner {

    /**
     * 对get请求进行签名
     */
    fun signGetRequest(requestBuilder: Request.Builder, originalRequest: Request) {
        // This builder starts with the original query, so the final URL carries the original
        // parameters plus their JSON copy; for example, ?id=5 becomes id=5, bizContent={"id":"5"},
        // the common fields and sign.
        val urlBuilder = originalRequest.url().newBuilder()
        val currentUrl = urlBuilder.build()
        val requestBizObj = JSONObject()
        val paramCount = currentUrl.querySize()
        for (i in 0 until paramCount) {
            val key = currentUrl.queryParameterName(i)
            val value = currentUrl.queryParameterValue(i)
            // Repeated names collapse because put overwrites, so ?a=1&a=2 gives {"a":"2"}; a name
            // with no value is put as null, which JSONObject drops.
            requestBizObj.put(key, value)
        }
        addCommonFormParams(urlBuilder, requestBizObj.toString())
        val urlWithCommon = urlBuilder.build()
        val signMap = mutableMapOf<String, String>()
        for (index in 0 until urlWithCommon.querySize()) {
            // Duplicate names also collapse in signMap with the last value winning; the signature
            // is computed before sign is added, so it never covers itself.
            signMap[urlWithCommon.queryParameterName(index)] = urlWithCommon.queryParameterValue(index)
        }
        // 整个请求参数进行签名处理
        val sign = SignUtils.sign(signMap)
        urlBuilder.addQueryParameter(ParamNames.PARAM_SIGN, sign)
        requestBuilder.url(urlBuilder.build())
    }

    /**
     * 对post请求进行签名
     */
    fun signPostRequest(requestBuilder: Request.Builder, originalRequest: Request) {
        // This is a fresh form, so the original fields are sent only inside bizContent, not as
        // separate form fields.
        val bodyBuilder = FormBody.Builder()
        val originalBody = originalRequest.body()
        // A body that is not a FormBody, or no body at all, gives bizContent "{}", and the new
        // form replaces that body.
        val originalFormBody = originalBody as? FormBody
        val requestBizObj = JSONObject()
        if (originalFormBody != null) {
            val paramCount = originalFormBody.size()
            for (i in 0 until paramCount) {
                val key = originalFormBody.name(i)
                val value = originalFormBody.value(i)
                requestBizObj.put(key, value)
            }
        }
        addCommonFormParams(bodyBuilder, requestBizObj.toString())
        val signMap = mutableMapOf<String, String>()
        val preBody = bodyBuilder.build()
        for (i in 0 until preBody.size()) {
            signMap[preBody.name(i)] = preBody.value(i)
        }
        // 整个请求参数进行签名处理
        val sign = SignUtils.sign(signMap)
        bodyBuilder.add(ParamNames.PARAM_SIGN, sign)
        // The request method is set to POST with the rebuilt form.
        requestBuilder.post(bodyBuilder.build())
    }

    /**
     * 对 get 请求追加公共必要参数
     */
    fun addCommonFormParams(builder: HttpUrl.Builder, bizContent: String) {
        // The timestamp is read at call time, so each signing uses the current time. A missing
        // device-info entry sends "{}".
        builder.addEncodedQueryParameter(ParamNames.PARAM_APP_ID, OAuthConst.appId)
            .addEncodedQueryParameter(ParamNames.PARAM_SIGN_TYPE, ParamNames.SIGN_TYPE_RSA_SHA256)
            .addEncodedQueryParameter(ParamNames.PARAM_TIMESTAMP, System.currentTimeMillis().toString())
            .addQueryParameter(ParamNames.PARAM_BIZ_CONTENT, bizContent)
            .addEncodedQueryParameter(ParamNames.PARAM_DEVICE, CMSharedPreferences.getString(OAuthConst.SP_KEY_DEVICE_INFO) ?: "{}")
        // The token is added only when non-blank, so requests made before a token exists are
        // signed without it.
        CMSharedPreferences.getString("accessToken")?.takeIf { it.isNotBlank() }?.let {
            builder.addEncodedQueryParameter("accessToken", it)
        }
    }

    /**
     * 对 post 请求追加公共的 Form 表单参数
     */
    fun addCommonFormParams(builder: FormBody.Builder, bizContent: String) {
        builder.addEncoded(ParamNames.PARAM_APP_ID, OAuthConst.appId)
            .addEncoded(ParamNames.PARAM_SIGN_TYPE, ParamNames.SIGN_TYPE_RSA_SHA256)
            .addEncoded(ParamNames.PARAM_TIMESTAMP, System.currentTimeMillis().toString())
            .add(ParamNames.PARAM_BIZ_CONTENT, bizContent)
            .addEncoded(ParamNames.PARAM_DEVICE, CMSharedPreferences.getString(OAuthConst.SP_KEY_DEVICE_INFO) ?: "{}")
        // Same token rule as the GET variant: a null or blank value leaves accessToken out of the
        // form.
        val accessToken = CMSharedPreferences.getString("accessToken")
        if (!accessToken.isNullOrBlank()) {
            builder.addEncoded("accessToken", accessToken)
        }
    }
}
