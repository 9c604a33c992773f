/*
 * Models one song's details as a Kotlin data class with defaults for most fields, some of them
 * mutable after construction. A companion factory builds an instance from a SimpleMusicInfo,
 * filling empty strings where the source values are null.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.common.INoProguard
import com.netease.cloudmusic.mini.player.meta.album.Album
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleArtist
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo

/**
 * Only artists has no default, so every constructor call must pass it, even as null; the var
 * fields can be changed after construction.
 */
data class RpcSong(
    val songId: String = "",
    val artists: List<SimpleArtist>?,
    val duration: Long = 0,
    val songName: String = "",
    // 云音乐内容ID 【0】
    val resourceId: String = "0",
    // 封面
    var coverImgUrl: String? = "",
    // 专辑
    val album: Album? = null,
    var vipPlayFlag: Boolean = false,
    var liked: Boolean = false,
    var playMaxBr: Int = 0,
    var playFlag: Boolean = false,
    var extraInfo: String? = "",
    var freeTrailPrivilegeVO: FreeTrialPrivilege? = null,
    var songFee: Int? = null,
) : INoProguard {

    companion object {
        /**
         * Returns null when the input is null; otherwise it copies each field directly, with no
         * lookups or validation.
         */
        fun mapSimpleMusic(simpleMusicInfo: SimpleMusicInfo?): RpcSong? =
            simpleMusicInfo?.let {
                // An Album is always built, so album is never null here: missing album id and name
                // become Album("", ""). resourceId is fixed at "0".
                RpcSong(
                    songId = simpleMusicInfo.id,
                    artists = simpleMusicInfo.artists,
                    duration = simpleMusicInfo.duration,
                    songName = simpleMusicInfo.musicName ?: "",
                    resourceId = "0",
                    coverImgUrl = simpleMusicInfo.coverImgUrl,
                    album = Album(
                        simpleMusicInfo.albumId ?: "",
                        simpleMusicInfo.albumName ?: ""
                    ),
                    vipPlayFlag = simpleMusicInfo.isVipPlayFlag,
                    liked = simpleMusicInfo.isLiked,
                    playMaxBr = simpleMusicInfo.playMaxBr,
                    playFlag = simpleMusicInfo.isPlayFlag,
                    extraInfo = simpleMusicInfo.extraInfo ?: "",
                    freeTrailPrivilegeVO = simpleMusicInfo.freeTrialPrivilege,
                    songFee = simpleMusicInfo.fee
                )
            }
    }
}
