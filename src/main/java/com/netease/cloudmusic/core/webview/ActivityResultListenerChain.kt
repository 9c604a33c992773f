/*
 * A result listener that also holds the listeners it forwards to.
 */
package com.netease.cloudmusic.core.webview

interface ActivityResultListenerChain : ActivityResultListener {
    val list: DeliveryList<ActivityResultListener>
}
