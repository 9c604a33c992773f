/*
 * Three nullable fields with no defaults, so each must be passed explicitly.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class FreeTrailPrivilegeVO(
    val cannotListenReason: Int?,
    val resConsumable: Boolean?,
    val userConsumable: Boolean?,
)
