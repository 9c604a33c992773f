/*
 * A mutable transfer chunk holding an id, payload text, an end flag and from/to ints. Its
 * companion pool reuses instances through a linked list threaded via the private next field.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

data class Data(var id: String, var data: String, var end: Boolean, var from: Int, var to: Int) {
    companion object DataPool {
        // Head of the singly linked list of recycled instances
        private var poolHead: Data? = null

        fun obtain(id: String, data: String, end: Boolean, from: Int, to: Int): Data {
            val obtainData = poolHead
            return if (obtainData != null) {
                poolHead = obtainData.next
                obtainData.next = null
                obtainData.id = id
                obtainData.data = data
                obtainData.end = end
                obtainData.from = from
                obtainData.to = to
                obtainData
            } else {
                Data(id, data, end, from, to)
            }
        }

        /**
         * Pushes the instance onto the pool head. The caller must stop using it, because the next
         * obtain overwrites all five fields.
         */
        fun recycle(data: Data) {
            data.next = poolHead
            poolHead = data
        }
    }

    /**
     * Declared outside the constructor, so the data class's equals, hashCode, copy and toString
     * ignore it.
     */
    private var next: Data? = null
}
