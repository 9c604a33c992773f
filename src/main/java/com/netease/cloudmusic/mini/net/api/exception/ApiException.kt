/*
 * Defines an HTTP request exception that carries a code, sub-code and message, plus helpers that
 * classify a Throwable by code and turn network failures into short tags. The tip message passed
 * up to CMException is either "code(subCode):msg" or a "code: ..., error: ..." line built from a
 * cause.
 */
package com.netease.cloudmusic.mini.net.api.exception

import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException

class ApiException : CMHttpRequestException {
    val code: Int
    val subCode: Int
    val msg: String

    /**
     * With code 1, subCode 5 and msg "busy", the tip message is "1(5):busy".
     */
    constructor(code: Int, subCode: Int, msg: String) : this(
        code, subCode, msg,
        tipErrMsg = "$code($subCode):$msg"
    )

    /**
     * The tip message comes from the cause, so code 2 with a ConnectException gives "code: 2,
     * error: conn", and the cause is then attached through initCause.
     */
    constructor(code: Int, subCode: Int, msg: String, t: Throwable?) : this(
        code, subCode, msg,
        wrapErrorCodeAndException(
            code,
            t
        )
    ) {
        initCause(t)
    }

    constructor(code: Int, subCode: Int, msg: String, tipErrMsg: String) : super(tipErrMsg = tipErrMsg) {
        this.code = code
        this.subCode = subCode
        this.msg = msg
    }

    interface CODE {
        companion object {
            const val SERVER_ERR: Int = 1
            const val IO_ERR: Int = 2
            const val NOT_FOUND: Int = 3
        }
    }

    companion object {
        /**
         * True only for an ApiException whose code is IO_ERR; null and other types give false.
         */
        fun isNetworkException(t: Throwable?): Boolean {
            return t != null && (t is ApiException) && t.code == CODE.IO_ERR
        }

        fun isResourceNotFoundException(t: Throwable?): Boolean {
            return t != null && (t is ApiException) && t.code == CODE.NOT_FOUND
        }

        fun wrapErrorCodeAndException(code: Int, t: Throwable?): String {
            // A null t leaves a trailing separator, so code 2 gives "code: 2, ".
            return "code: $code, ${t?.let { getMsgFromNetworkThrowable(it) } ?: ""}"
        }

        fun getMsgFromNetworkThrowable(t: Throwable?): String {
            if (t == null) {
                return ""
            }
            // Order matters: ConnectException is a SocketException and most listed types are
            // IOExceptions, so subclasses must come before the IOException catch-all; anything
            // unmatched maps to unknown.
            return when (t) {
                is JSONException -> "error: json"
                is SocketTimeoutException -> {
                    // Timeouts are split by whether their message mentions connect.
                    if (t.message?.contains("connect") == true) {
                        "error: ct"
                    } else {
                        "error: st"
                    }
                }

                is ConnectException -> "error: conn"
                is ProtocolException -> "error: protocol"
                is SocketException -> "error: socket"
                is SSLException -> "error: ssl"
                is UnknownHostException -> "error: unkonwnhost"
                is IOException -> "error: io"
                else -> "error: unknown"
            }
        }
    }
}
