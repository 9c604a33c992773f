/*
 * Sealed, covariant result type for request outcomes; because ERROR and LOADING extend
 * State<Nothing>, either can be assigned to any State<T>, while the companion factories build
 * ERROR and SUCCESS.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

/**
 * 请求Call传递的对象，成功或者失败实体
 */
sealed class State<out T> {

    companion object {

        /**
         * Every argument defaults to null, so error() with no arguments is a valid but empty
         * failure.
         */
        fun error(
            error: Throwable? = null,
            code: Int? = null,
            message: String? = null,
            subCode: Int? = null,
        ): ERROR {
            return ERROR(
                error = error,
                code = code,
                message = message,
                subCode = subCode,
            )
        }

        fun <T> success(data: T?): SUCCESS<T> {
            return SUCCESS<T>(data = data)
        }

    }

}
