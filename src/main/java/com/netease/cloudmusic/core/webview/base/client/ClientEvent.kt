/*
 * Holds event-name constants. The container delegate dispatches VISIBILITY_CHANGE to the page.
 */
package com.netease.cloudmusic.core.webview.base.client

/**
 * 系统回调事件key
 */
object ClientEvent {
    const val VISIBILITY_CHANGE = "onVisibilityChange"
    const val PAGE_START = "onPageStart"
}
