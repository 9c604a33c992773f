/*
 * Compile-time storage key strings; KEY_ACCESS_TOKEN's value lacks the key_ prefix the other three
 * share.
 */
package com.netease.cloudmusic.minisdkbase.network.const_

/**
 * 登录相关常量
 */
object LoginConst {

    // 是否已登录
    const val KEY_HAS_LOGIN: String = "key_has_login"

    const val KEY_ACCESS_TOKEN: String = "accessToken"

    const val KEY_EXPIRE_TIME: String = "key_expire_time"

    const val KEY_REFRESH_TOKEN: String = "key_refresh_token"

}
