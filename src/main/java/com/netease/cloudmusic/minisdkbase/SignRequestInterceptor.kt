/*
 * Signs every outgoing GET or POST by handing a builder of the request to RequestSigner, then
 * proceeds with the rebuilt request. Requests with any other method pass through unchanged,
 * because the builder is rebuilt without modification.
 */
package com.netease.cloudmusic.minisdkbase

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 对请求进行签名
 */
class SignRequestInterceptor : Interceptor {
    companion object {
        const val USER_AGENT_HEADER = "User-Agent"
        const val GET_METHOD = "GET"
        const val POST_METHOD = "POST"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        // The method string is matched exactly against the upper-case names.
        when (originalRequest.method()) {
            GET_METHOD -> {
                RequestSigner.signGetRequest(requestBuilder, originalRequest)
            }
            POST_METHOD -> {
                RequestSigner.signPostRequest(requestBuilder, originalRequest)
            }
        }
        return chain.proceed( requestBuilder.build())
    }

}
