/*
 * MiniPlayerActivity invokes these hooks at the end of onCreate and the start of onDestroy.
 */
package com.netease.cloudmusic.miniui.api

interface PlayerPageLifecycleCallback {

    /**
     * 页面创建完毕回调
     */
    fun onPageCreate()

    /**
     * 页面销毁回调
     */
    fun onPageDestroy()
}
