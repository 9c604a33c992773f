/*
 * Declares one parameterless Retrofit POST that suspends until it returns the recommended playlist
 * data wrapped in an ApiResult.
 */
package com.netease.cloudmusic.minisdk

import com.netease.cloudmusic.mini.net.api.ApiResult
import retrofit2.http.POST
import com.netease.cloudmusic.minisdk.playlist.bean.RecommendPlayListData

interface RecommendPlaylistApi {
    @POST("/openapi/music/basic/operate/playlist/recommend")
    suspend fun getRecommendPlaylist(): ApiResult<RecommendPlayListData>

}
