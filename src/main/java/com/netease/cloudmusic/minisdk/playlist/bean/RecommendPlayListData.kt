/*
 * Serializable holder for a list of recommended songs as OpenMusicInfo items; the list defaults to
 * null.
 */
package com.netease.cloudmusic.minisdk.playlist.bean

import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import java.io.Serializable

data class RecommendPlayListData(
    val songListVoList: List<OpenMusicInfo>? = null,//推荐歌曲列表
) : Serializable {
    companion object {
        private const val serialVersionUID = -90000117L
    }
}
