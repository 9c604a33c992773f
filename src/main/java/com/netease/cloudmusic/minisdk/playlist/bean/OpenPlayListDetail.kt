package com.netease.cloudmusic.minisdk.playlist.bean

import java.io.Serializable

/**
 * Every parameter has a default, so the JVM class also gets a no-argument constructor.
 */
data class OpenPlayListDetail(
    val id: String? = "",//歌单id
    val name: String? = "",//歌单名
    val creatorId: String? = "",//创建人id
    val creatorNickName: String? = "",//创建人昵称
    val playCount: Long = 0,//播放数
    val coverImgUrl: String? = "",//歌单封面url
    val describe: String? = "",//简介
    val subscribedCount: Long = 0,//收藏数
    val tags: List<String>? = null,//标签
    val createTime: Long = 0,//创建时间
    val subed: Boolean = false,//是否收藏
    val trackCount: Int = 0,//歌曲数量
    val specialType: Int = 0,//歌单类型
    val category: String? = "",//歌单种类
): Serializable {
    companion object {
        /**
         * Keep this value fixed; changing it makes previously serialized instances fail to
         * deserialize.
         */
        private const val serialVersionUID = -90006028L
    }
}
