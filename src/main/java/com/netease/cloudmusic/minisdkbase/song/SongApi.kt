/*
 * Declares the Retrofit HTTP calls for song data. One is a streamed GET that reads audio bytes by
 * range from a full URL passed through @Url. The rest are form-encoded POSTs to relative paths,
 * resolved against the Retrofit base URL, for play URLs, details, song lists, liking, trial hints
 * and radios. The caller runs methods that return Call with execute or enqueue, while suspend
 * methods must be called from a coroutine and return the ApiResult directly. With @Streaming the
 * body is not buffered, so the caller reads and closes the ResponseBody.
 */
package com.netease.cloudmusic.minisdkbase.song

import com.netease.cloudmusic.mini.net.api.ApiResult
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Tag
import retrofit2.http.Url
import com.netease.cloudmusic.minisdkbase.RefreshTag
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import com.netease.cloudmusic.minisdkbase.player.bean.OpenUrlInfo
import com.netease.cloudmusic.minisdkbase.player.bean.PlayHint

interface SongApi {

    /**
     * 按 Range 以流方式获取音频数据
     */
    @GET
    @Streaming
    fun getAudioStream(
        @Url url: String,
        @Header("Range") range: String,
        @Header("x-cdn-trace-tag") tag: String? = null,
        @Tag requestContext: RefreshTag = RefreshTag.default()
    ): Call<ResponseBody>

    /**
     * 根据id获取音乐url
     *
     * @param songId string 音乐ID, bitrate int 品质
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/playurl/get/v2")
    fun fetchMusicPlayUrl(
        @Field("songId") songId: String,
        @Field("bitrate") bitrate: Int?,
        @Field("trailScene") scene: String,
    ): Call<ApiResult<OpenUrlInfo>>


    /**
     * 根据id获取音乐信息
     *
     * @param songId string 音乐ID, bitrate int 品质
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/detail/get/v2")
    suspend fun fetchMusicInfoDetail(
        @Field("songId") songId: String,
        @Field("withUrl") withUrl: Boolean,
        @Field("bitrate") bitrate: Int?,
    ): ApiResult<OpenMusicInfo>

    /**
     * 获取音乐信息
     *
     * @param songIdList string 音乐ID列表
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/list/get/v2")
    suspend fun batchFetchMusicInfo(
        @Field("songIdList") songIdList: String
    ): ApiResult<List<OpenMusicInfo>>

    /**
     * 获取音乐信息
     *
     * @param songIdList string 音乐ID列表
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/list/get/v2")
    fun batchFetchMusicInfoWithIds(
        @Field("songIdList") songIdList: String
    ): Call<ApiResult<List<OpenMusicInfo>>>

    /**
     * 添加或移除喜欢音乐歌单
     *
     * @param songId string 音乐ID , isLike boolean true 添加喜欢，false 移除喜欢
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/playlist/song/like/v2")
    suspend fun addOrRemoveFromMyFavoritePl(
        @Field("songId") songId: String,
        @Field("isLike") isLike: Boolean
    ): ApiResult<Map<String, Any>>

    /**
     * 获取歌曲试听播放引导文案
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/song/text/play/get/v2")
    suspend fun getHintForNoPrivilege(
        @Field("songId") songId: String
    ): ApiResult<PlayHint>

    /**
     * 批量获取电台信息
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/radio/fm/get/v2")
    fun batchFetchRadios(
        @Field("limit") limit: Int,
        @Field("withPlayUrl") withPlayUrl: Boolean = false,
        @Field("scene") scene: String = "unisdk"
    ): Call<ApiResult<List<OpenMusicInfo>>>
}
