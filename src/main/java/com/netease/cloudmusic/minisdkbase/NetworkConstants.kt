/*
 * Holds shared network constants: the two URL schemes, a 10-second connect timeout in
 * milliseconds, and a default limit of 50.
 */
package com.netease.cloudmusic.minisdkbase

class NetworkConstants {
    companion object {

        const val HTTP_SCHEME = "http"
        const val HTTPS_SCHEME ="https"

        /**
         * 网络连接超时
         */
        const val TIMEOUT_MS = 10000L
        const val DEFAULT_LIMIT = 50
    }
}
