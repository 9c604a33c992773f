/*
 * Sends play-start and play-end events to BiLogger. Each event is tagged with its scene value and
 * carries the caller's extra map. A null track logs nothing.
 */
package com.netease.cloudmusic.mini.player.playermanager

import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogConst
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger

object PlayAnalyseHelper {

    fun reportPlayEnd(
        musicInfo: MusicInfo?,
        extraMap: HashMap<String, Any?>
    ) {
        // When musicInfo is null the block is skipped, and extraMap is never read.
        musicInfo?.apply {
            BiLogger.logPlay(
                BiLogConst.LogScene.SCENE_PLAY_END.value,
                musicInfo, extraMap
            )
        }
    }

    fun reportPlayStart(
        musicInfo: MusicInfo?,
        extraMap: HashMap<String, Any?>
    ) {
        musicInfo?.apply {
            BiLogger.logPlay(
                BiLogConst.LogScene.SCENE_PLAY_START.value,
                musicInfo, extraMap
            )
        }
    }
}
