/*
 * Groups url, size, md5, br and level with a nullable subCode, message and both free-trial
 * objects.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class OpenUrlInfo(
    val url: String,
    val size: Long,
    val md5: String,
    val subCode: Int?,
    val message: String?,
    val br: Int,
    val level: String,
    val freeTrail: FreeTrailVO?,
    val freeTrialPrivilege: FreeTrailPrivilegeVO?,
)
