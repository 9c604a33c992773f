package com.netease.cloudmusic.minisdkbase.oauth

/**
 * 客户端类型
 */
object ClientType {

    // Android端
    const val ANDROID = "android"

    // 网页端
    const val WEB = "web"

}
