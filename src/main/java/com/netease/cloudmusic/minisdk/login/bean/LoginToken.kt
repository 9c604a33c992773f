/*
 * Carries a single nullable access token as an immutable value.
 */
package com.netease.cloudmusic.minisdk.login.bean

data class LoginToken(
    val accessToken: String?,
)
