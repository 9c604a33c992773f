/*
 * Backed by a CopyOnWriteArrayList, so each iterator walks a snapshot and items added or cleared
 * during a walk count from the next walk.
 */
package com.netease.cloudmusic.core.webview

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners of a chain, in the order they were added; safe to change while it is walked.
 */
class DeliveryList<T> : Iterable<T> {
    private val items = CopyOnWriteArrayList<T>()

    operator fun plusAssign(item: T) {
        items.add(item)
    }

    fun clear() = items.clear()

    override fun iterator(): Iterator<T> = items.iterator()
}
