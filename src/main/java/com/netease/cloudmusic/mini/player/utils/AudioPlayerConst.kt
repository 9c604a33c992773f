/*
 * Defines four string constants nested in MusicInfoType, with the values MUSIC, MIGU, AIDJ_AUDIO
 * and PROGRAM.
 */
package com.netease.cloudmusic.mini.player.utils

object AudioPlayerConst {
  object MusicInfoType {
    const val TYPE_DEF = "MUSIC"//默认/普通歌曲
    const val TYPE_MIGU = "MIGU"
    const val TYPE_AIDJ_AUDIO = "AIDJ_AUDIO"
    const val TYPE_PROGRAM = "PROGRAM"
  }
}
