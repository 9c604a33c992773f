/*
 * Retrofit calls to the web cache service, both form-encoded POSTs resolved against the Retrofit
 * base URL: queryResInfo sends the resInfos field and gets a list of WebResInfo, and queryResList
 * sends platform, resInfos and an isAutoFill integer flag.
 */
package com.netease.cloudmusic.core.webcache

import com.netease.cloudmusic.core.webcache.res.load.ResListData
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.mini.net.api.ApiResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface WebResApi {

    /**
     * 查询资源信息
     */
    @POST("webcache/resinfo/get")
    @FormUrlEncoded
    fun queryResInfo(@Field("resInfos") resIds: String?): Call<ApiResult<List<WebResInfo>>>

    /**
     *  获取资源列表
     */
    @POST("webcache/reslist")
    @FormUrlEncoded
    fun queryResList(
            @Field("platform") platform: String?,
            @Field("resInfos") resMap: String?,
            @Field("isAutoFill") isAutoFill: Int
    ): Call<ApiResult<ResListData?>?>
}
