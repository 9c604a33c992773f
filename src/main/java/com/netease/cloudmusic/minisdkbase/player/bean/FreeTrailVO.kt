/*
 * Pairs a start and an end integer; nothing enforces any ordering between them.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class FreeTrailVO(val start: Int, val end: Int)
