/*
 * Serializable track value that nests one optional album and a list of artists, with non-null
 * duration and flags.
 */
package com.netease.cloudmusic.minisdk.model

import com.netease.cloudmusic.mini.common.INoProguard
import java.io.Serializable

data class SdkMusicInfo(
    val id: String? = "",
    val name: String? = "",
    val coverImgUrl: String? = "",
    val duration: Long = 0L,
    val playFlag: Boolean = false,
    val liked: Boolean = false,
    val album: SdkAlbum? = null,
    var artists: List<SdkArtist>? = listOf()
) : Serializable, INoProguard {
    companion object {
        private const val serialVersionUID = -90028610L
    }
}
