/*
 * Carries one API call's outcome: status codes, message, an optional network exception and a typed
 * payload. The factory helpers build a success, a failure from an exception, or a retyped copy
 * that passes an error along.
 */
package com.netease.cloudmusic.mini.net.api

import com.netease.cloudmusic.mini.net.api.exception.CMNetworkIOException

data class ApiResult<Data>(
    var code: Int = 200,
    var subCode: Int = 200,
    var message: String? = null,
    @Transient var exception: CMNetworkIOException? = null,
    var httpCode: Int = 200,
    var data: Data? = null
) {
    /**
     * 无异常且状态码为 2xx 时视为成功
     */
    val isSuccess: Boolean
        get() = exception == null && code in 200..299

    override fun toString(): String {
        return "ApiResult(code=$code, message=$message, exception=$exception, httpCode=$httpCode, data=$data)"
    }

    companion object {
        fun <Data> success(data: Data) =
            ApiResult<Data>(data = data)

        /**
         * Code 0 falls outside 200..299, so isSuccess is false even before the exception is
         * checked.
         */
        fun <Data> exception(exception: CMNetworkIOException) =
            ApiResult<Data>(code = 0, exception = exception)

        /**
         * Copies status, message and exception but sets data to null, so an error result can be
         * returned under a different Data type.
         */
        fun <Data> wrap(ret: ApiResult<*>) =
            ApiResult<Data>(
                ret.code, ret.subCode,
                ret.message, ret.exception,
                ret.httpCode, null
            )
    }
}
