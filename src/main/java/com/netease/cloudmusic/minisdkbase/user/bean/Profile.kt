/*
 * User profile fields, with the VIP type taken from the first VIP detail entry.
 */
package com.netease.cloudmusic.minisdkbase.user.bean

data class Profile(
    val id: String?,
    val nickname: String?,
    val avatarUrl: String?,
    val gender: String?,

    val signature: String?,

    val redVipLevel : String?,

    val vipDetail: List<VipOpenDetailDto>?

){
    /**
     * Only types 1, 6 and 15 pass through, and a null or empty list or any other type gives 0.
     */
    fun getRealVipType() = when(this.vipDetail?.firstOrNull()?.type) {
        1 -> 1
        6 -> 6
        15 -> 15
        else -> 0
    }
}
