/*
 * Closes streams where a failing close must not reach the caller; Java calls IoUtils.closeSilently
 * directly.
 */
package com.netease.cloudmusic.mini.common

import java.io.Closeable

object IoUtils {
    /**
     * Closes c, ignoring null and any exception the close throws.
     */
    @JvmStatic
    fun closeSilently(c: Closeable?) {
        try {
            c?.close()
        } catch (e: Exception) {
        }
    }
}
