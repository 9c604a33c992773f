/*
 * Shared UI constants: window proportions, the two fragment tags that MiniPlayerActivity and its
 * hide broadcast match on, and test page addresses.
 */
package com.netease.cloudmusic.miniui.constant

/**
 * UI相关常量
 */
object UiConst {

    /**
     * 宽度与屏幕宽度的占比
     */
    const val WIDTH_TO_SCREEN = 0.8132678132678133

    /**
     * Fragment Tag
     */
    const val TAG_WEB_VIEW_MINI_PLAYER = "miniPlayWebView"
    /**
     * Sending this tag with the hide action removes only the container fragment, while the player
     * tag finishes the activity.
     */
    const val TAG_WEB_VIEW_COMMON_CONTAINER = "commonContainerWebView"

    /**
     * width to height
     */
    const val WIDTH_TO_HEIGHT = 2.0244648318042815

    /**
     * 小程序测试地址（本地）
     */
    const val DEFAULT_URL =
        "http://203.0.113.10:3333/index.html"

    const val SP_TEST_LOAD_URL_LOCAL = "sp_test_load_url_local"
    const val SP_TEST_LOAD_URL_REMOTE = "sp_test_load_url_remote"

    /**
     * 小程序测试地址（线上）
     */
    const val DEFAULT_URL_REMOTE =
        "https://miniprogram.example/YOUR_APP_ID/index.html"
}
