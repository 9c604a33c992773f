/*
 * Playlist constants; DEFAULT_INDEX is zero, the first position.
 */
package com.netease.cloudmusic.mini.player.playlist

object PlayListConst {
    const val DEFAULT_INDEX = 0
}
