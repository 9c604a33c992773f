/*
 * Holds a mutable, serializable access and refresh token pair with two nullable expiry fields and
 * an anonymous flag.
 */
package com.netease.cloudmusic.minisdk.login.bean

import java.io.Serializable

data class AccessToken(
    var accessToken: String?,
    var refreshToken: String?,
    var expiresTime: Long?,
    var isAnonymous: Boolean,
    var expiredTime: Long?
) : Serializable
