/*
 * Keeps chunk text in memory and appends each chunk in arrival order, so every write succeeds.
 */
package com.netease.cloudmusic.core.jsbridge

import com.netease.cloudmusic.core.jsbridge.transfer.Data

class StringDataStorage : DataStorage {
    override fun write(data: Data): Boolean {
        buffer.append(data.data)
        return true
    }

    /**
     * Compares the character count, not a byte count, with the declared length.
     */
    override fun isComplete(len: Long) = buffer.length.toLong() == len

    override fun read() = buffer.toString()

    private val buffer = StringBuilder()
}
