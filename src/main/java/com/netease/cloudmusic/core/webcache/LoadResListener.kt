/*
 * Callback for a resource load: onSuccess, or onError with an optional message.
 */
package com.netease.cloudmusic.core.webcache

interface LoadResListener {
    fun onSuccess()
    fun onError(error: String?)
}
