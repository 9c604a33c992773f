/*
 * Contract for buffering incoming chunks until the declared length arrives; close is a no-op by
 * default.
 */
package com.netease.cloudmusic.core.jsbridge

import com.netease.cloudmusic.core.jsbridge.transfer.Data

interface DataStorage {
    fun write(data: Data): Boolean
    fun isComplete(len: Long): Boolean
    fun read(): Any
    fun close() = Unit
}
