/*
 * Checked IOException for network I/O failures, built from a cause or a message.
 */
package com.netease.cloudmusic.mini.net.api.exception

import java.io.IOException

/**
 *
 * 网络 IO 异常
 */
class CMNetworkIOException : IOException {
    companion object {
        private const val serialVersionUID = 4108883799571801101L
    }

    constructor(e: Throwable) : super(e)
    constructor(e: String) : super(e)

    /**
     * Only the no-argument overload is overridden; when a cause exists, the wrapper's own frames
     * are not printed.
     */
    override fun printStackTrace() {
        // 有 cause 时直接打印 cause 的堆栈
        if (cause != null) {
            cause?.printStackTrace()
        } else {
            super.printStackTrace()
        }
    }
}
