/*
 * Declares one Retrofit suspend call that posts a BI record as form fields (action, content and an
 * id strategy with a default) and returns an ApiResult.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

import com.netease.cloudmusic.mini.net.api.ApiResult
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface BiLogApi {
    @FormUrlEncoded
    @POST("/openapi/music/basic/common/data/record")
    suspend fun logBi(
        @Field("action") action: String,
        @Field("content") content: String,
        @Field("idEncryStraCode") idEncryStraCode: String = "general_id_strategy",
    ): ApiResult<Any>
}
