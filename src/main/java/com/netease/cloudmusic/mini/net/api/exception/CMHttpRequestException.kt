/*
 * HTTP request failure subtype; both constructors just delegate upward.
 */
package com.netease.cloudmusic.mini.net.api.exception

/**
 * Http request exception.
 *
 */
open class CMHttpRequestException : CMException {
    constructor(e: Throwable) : super(e)

    constructor(tipErrMsg: String) : super(tipErrMsg = tipErrMsg)
}
