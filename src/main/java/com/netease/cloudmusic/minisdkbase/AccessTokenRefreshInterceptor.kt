/*
 * Sends each request once, then, for requests that needsTokenRefresh accepts, runs token handling
 * on the response while holding the shared refreshLock. handleAccessTokenForResponse buffers the
 * body and refreshes the token in one of two cases: the local expiry check fires, or the body
 * parses as an ApiResult with code 1406. After a refresh, the same request is sent again down the
 * chain. Codes 1407 and 1408 call the no-token handler instead, without a retry. Any exception
 * during handling falls back to the first response.
 */
package com.netease.cloudmusic.minisdkbase

import com.google.gson.Gson
import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.api.ApiResult
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.utils.TokenCheckUtils
import java.nio.charset.Charset
import java.util.concurrent.locks.ReentrantLock

class AccessTokenRefreshInterceptor: Interceptor {
    companion object {
        const val TAG = "AccessTokenRefreshInterceptor"
        val UTF8 = Charset.forName("UTF-8");
        /**
         * Because it lives in the companion, every interceptor instance shares this lock, so only
         * one thread at a time runs refresh handling.
         */
        val refreshLock = ReentrantLock();
    }

    /**
     * 是否需要走  Token 刷新策略逻辑，可由业务层传入 RefreshTag 强制跳过，
     * 或者在网络配置中注册是否做检查的逻辑，不注册默认都不走
     */
    fun needsTokenRefresh(url: String, originRequest: Request): Boolean {
        // originRequest.tag 不为空且跳过 token 刷新校验逻辑，则不再进入 Token 刷新检查逻辑
        val skipTokenCheck = originRequest.tag(RefreshTag::class.java)?.skipRefresh ?: false
        // The request tag takes priority over the config: a request built with RefreshTag.create()
        // returns false here even if the handler would check its URL.
        if (skipTokenCheck) {
            return false
        }
        // CMNetworkConfig 默认都不做检查
        return CMNetworkConfig.accessTokenRefreshHandler?.needCheckAccessTokenRefresh(url) ?: false
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originRequest = chain.request();
        // The request is always sent first; token handling only inspects, or replaces, the
        // response afterwards.
        val originResponse = chain.proceed(originRequest);
        val originReqUrl = originRequest.url().toString()
        // 判断是否需要走 Token 刷新逻辑，默认都不走
        if(needsTokenRefresh(originReqUrl, originRequest)) {
            // 当前线程未持有锁时，进入请求流程前加锁并处理
            if (refreshLock.holdCount == 0) {
                // The holdCount check above means a thread that already holds refreshLock, such as
                // a nested request on the same thread, skips handling and gets its first response
                // back.
                MiniSDKLogUtils.i(TAG, "Before Lock originReqUrl:$originReqUrl， thread:${Thread.currentThread().id}")
                // Other threads block here until the current holder finishes, then run their own
                // check against their own response.
                refreshLock.lock()
                MiniSDKLogUtils.i(TAG, "Lock originReqUrl:$originReqUrl， thread:${Thread.currentThread().id}")
                val response  = try {
                    handleAccessTokenForResponse(originRequest, originResponse, chain)
                }catch (e: Exception) {
                    // 如果处理过程中出差时直接恢复之前的 Response
                    e.printStackTrace()
                    // The first response is still readable here because the body was read through
                    // a clone of its buffer.
                    originResponse
                } finally {
                    MiniSDKLogUtils.i(TAG, "Unlock originReqUrl:$originReqUrl， thread:${Thread.currentThread().id}")
                    // Unlocking in finally keeps the lock from staying held after an exception,
                    // which would block every later refresh check.
                    refreshLock.unlock()
                }
                return response
            }
        }
        return originResponse
    }

    /**
     * Returns originResponse unless a refresh happened, in which case it returns the response from
     * sending the same request again. The no-token path keeps the original response.
     */
    private fun handleAccessTokenForResponse(originRequest: Request, originResponse: Response, chain: Interceptor.Chain): Response {
        var response = originResponse
        val responseBody = response.body();
        if (responseBody != null) {
            var charset: Charset? = UTF8;
            val source = responseBody.source()
            // Loads the whole body into the source's buffer so it can be read here without
            // consuming what the caller will read.
            source.request(Long.MAX_VALUE) // Buffer the entire body.
            val buffer = source.buffer()
            val contentType = responseBody.contentType()
            if (contentType != null) {
                // Uses the charset declared in Content-Type and keeps UTF-8 otherwise; for
                // example, "application/json" with no charset parameter stays UTF-8.
                charset = contentType.charset(charset)
            }
            if (charset != null) {
                // Reading from a clone leaves the buffered bytes in place for whoever reads the
                // returned response.
                val responseBodyString = buffer.clone().readString(charset)
                // The local expiry check comes first; when it reports expiry, the body is never
                // parsed and the error code is ignored.
                if (TokenCheckUtils.isTokenExpireBefore()) {
                    // 本地判断 accessToken 已过期，刷新后重新发起请求
                    CMNetworkConfig.accessTokenRefreshHandler?.onAccessTokenRefreshHandle()
                    response = chain.proceed(originRequest)
                }else {
                    // 根据接口返回的错误码刷新 accessToken 或处理无 accessToken 的情况
                    val apiResult = Gson().fromJson(responseBodyString, ApiResult::class.java)
                    if (apiResult != null) {
                        val errorCode = apiResult.code
                        if (isTokenExpiredCode(errorCode)) {
                            CMNetworkConfig.accessTokenRefreshHandler?.onAccessTokenRefreshHandle()
                            // 重新发起请求
                            response = chain.proceed(originRequest)
                        }else if (isNoTokenCode(errorCode)) {
                            // No retry follows this call, so the response returned is still the
                            // original.
                            CMNetworkConfig.noAccessTokenHandler?.onNoAccessTokenHandle()
                        }
                    }
                }
            }
        }
        return response
    }

    fun isTokenExpiredCode(errorCode: Int): Boolean {
        // Only the exact value 1406 triggers a refresh and retry; any other code falls through to
        // isNoTokenCode.
        return errorCode == 1406
    }

    fun isNoTokenCode(errorCode: Int): Boolean {
        return errorCode == 1407 || errorCode == 1408
    }
}
