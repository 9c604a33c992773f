/*
 * Base unchecked exception holding a tipErrMsg, which blank text leaves empty.
 */
package com.netease.cloudmusic.mini.net.api.exception

/**
 *
 * 对外暴露异常基类
 */
open class CMException : RuntimeException {
    var tipErrMsg: String? = ""

    constructor() : super()

    constructor(tipErrMsg: String) : super(tipErrMsg) {
        if (tipErrMsg.isNotBlank()) {
            this.tipErrMsg = tipErrMsg
        }
    }

    /**
     * Only the message is kept; e is not set as the cause.
     */
    constructor(e: Throwable) : this(tipErrMsg = e.message ?: "")
}
