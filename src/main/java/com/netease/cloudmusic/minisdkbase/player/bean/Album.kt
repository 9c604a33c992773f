/*
 * Immutable album metadata compared by field values; every property is nullable but defaults to an
 * empty string, or an empty artist list.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class Album(
    val id: String? = "",
    val name: String? = "",
    val language: String? = "",
    val coverImgUrl: String? = "",
    val genre: String? = "",
    val artists: List<Artist>? = emptyList(),
    val company: String? = "",
    val transName: String? = "",
    val aliaName: String? = "",
    val briefDesc: String? = "",
    val description: String? = ""
)
