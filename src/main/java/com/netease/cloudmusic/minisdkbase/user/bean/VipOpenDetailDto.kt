/*
 * One VIP entry: its type code and an expiry time that defaults to 0.
 */
package com.netease.cloudmusic.minisdkbase.user.bean

data class VipOpenDetailDto(
    val type: Int,
    val expireTime: Long? = 0L
)
