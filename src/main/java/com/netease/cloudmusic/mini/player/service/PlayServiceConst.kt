/*
 * Holds the string keys the player service code shares for passing values such as play mode,
 * position, song ids and volume. It also defines a source-only annotation whose companion lists
 * the play type values 0, 1 and 2.
 */
package com.netease.cloudmusic.mini.player.service

object PlayServiceConst {

    /**
     * SOURCE retention keeps this annotation out of compiled classes, so only the constants in its
     * companion remain usable at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class PlayTypeDef {
        companion object {
            const val PLAY_TYPE_0: Int = 0
            const val PLAY_TYPE_1: Int = 1
            const val PLAY_TYPE_2: Int = 2
        }
    }

    const val playMode: String = "playMode"

    const val position: String = "position"

    const val playType: String = "playType"

    const val extra: String = "extra"

    /**
     * Key text does not always match the property name: musicId stores "music_id" and playAction
     * stores "playaction". Read and write through these constants rather than retyping the
     * strings.
     */
    const val musicId: String = "music_id"

    const val userId: String = "user_id"

    /** 行为来源  */
    const val actionSource: String = "action_source"

    const val targetToSeek: String = "targetToSeek"

    const val forDlna: String = "forDlna"

    const val content: String = "content"

    const val fromAll: String = "fromAll"

    const val playAction: String = "playaction"

    const val randomList: String = "random_list"

    const val musicIds: String = "music_ids"

    const val needPlay: String = "need_play"

    const val songRefer: String = "song_refer"

    /** 歌曲额外信息  */
    const val songExtraInfo: String = "song_extra_info"

    /** 需要播放的歌曲id  */
    const val playSongId: String = "play_song_id"

    /** 歌曲是否是喜欢  */
    const val musicLiked: String = "music_liked"

    const val needPauseForMusicType: String = "need_pause_for_music_type"

    /** 标志service由startForegroundService启动  */
    const val fromStartForeground: String = "FROM_START_FOREGROUND"

    const val forceRefreshSp: String = "force_refresh_sp"

    const val playerVolume: String = "player_volume"

    const val listenTogetherNoNeedUpload: String = "listen_together_no_need_upload"

    const val listenTogetherModeInit: String = "listen_together_mode_init"

    /** 切换资源 */
    const val switchSource: String = "switch_source"

    const val serviceStartInfo: String = "service_start_info"
}
