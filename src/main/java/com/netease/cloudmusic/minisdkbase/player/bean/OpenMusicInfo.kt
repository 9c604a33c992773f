/*
 * Holds one track's metadata as a Kotlin data class, so equals, hashCode, toString and copy cover
 * every constructor property. Callers must pass id and freeTrialPrivilege, the latter even when
 * null; every other field has a default.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

/**
 * playUrl is the only var, so it can be set after construction, and this changes equals and
 * hashCode for instances stored in hash-based collections. The artists and songTag lists default
 * to empty rather than null.
 */
data class OpenMusicInfo(
    val id: String,
    val name: String? = null,
    val duration: Long = 0,
    val visible: Boolean = false,
    val playFlag: Boolean = false,
    val downloadFlag: Boolean = false,
    val payPlayFlag: Boolean = false,
    val payDownloadFlag: Boolean = false,
    val albumName: String? = null,
    val albumId: String? = null,
    val albumArtistId: String? = null,
    val albumArtistName: String? = null,
    val album: Album? = null,
    val artistId: String? = null,
    val artistName: String? = null,
    val artists: List<Artist>? = emptyList(),
    val coverImgUrl: String? = null,
    var playUrl: String? = null,
    val mvId: String? = null,
    val vipFlag: Boolean = false,
    val vipPlayFlag: Boolean = false,
    val songMaxBr: Int? = 0,
    val userMaxBr: Int? = 0,
    val maxBrLevel: String? = null,
    val plLevel: String? = null,
    val dlLevel: String? = null,
    val songSize: Int? = 0,
    val songMd5: String? = null,
    val songTag: List<String>? = emptyList(),
    val liked: Boolean = false,
    val songFee: Int? = 0,
    val alg: String? = null,
    val br: Int? = null,
    val audioFlag: Int? = 0,
    val effects: String? = null,
    val playMaxBr: Int = 0,
    val freeTrialPrivilege: FreeTrailPrivilegeVO?
) {
    companion object {
        private const val serialVersionUID = -94L
    }
}
