/*
 * Converts player-side MusicInfo, Album and SimpleArtist objects into SDK model types. Each
 * extension accepts a null receiver and returns null for it, so missing album or artist data
 * passes through as null.
 */
package com.netease.cloudmusic.minisdk

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.meta.album.Album
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleArtist
import com.netease.cloudmusic.minisdk.model.SdkAlbum
import com.netease.cloudmusic.minisdk.model.SdkArtist
import com.netease.cloudmusic.minisdk.model.SdkMusicInfo

fun MusicInfo?.toSdkMusicInfo(): SdkMusicInfo? {
    val musicInfo = this ?: return null

    val id = musicInfo.id
    val musicName = musicInfo.musicName
    val coverImgUrl = musicInfo.coverImgUrl
    // The duration is widened to Long for the SDK model.
    val duration = musicInfo.duration.toLong()
    val playFlag = musicInfo.isPlayFlag
    val liked = musicInfo.isLiked
    val album = musicInfo.album.toSdkAlbum()
    // Null entries in the artist list are dropped and order is kept; the flatMap leaves the list
    // unchanged. A null list skips the ArrayList copy and passes null instead.
    val simpleArtists = musicInfo.simpleArtists?.mapNotNull { it?.let { artist -> artist.toSdkArtist() } }?.flatMap { listOf(it) }
    if (simpleArtists != null) {
        return SdkMusicInfo(id, musicName, coverImgUrl, duration, playFlag,liked, album, ArrayList(simpleArtists))
    }
    return SdkMusicInfo(id, musicName, coverImgUrl, duration, playFlag,liked,  album, null)
}

fun Album?.toSdkAlbum(): SdkAlbum? {
    val album = this ?: return null
    return SdkAlbum(album.id, album.name)
}

fun SimpleArtist?.toSdkArtist(): SdkArtist? {
    val artist = this ?: return null
    return SdkArtist(artist.id, artist.name)
}
