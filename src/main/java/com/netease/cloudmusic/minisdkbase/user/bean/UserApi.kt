/*
 * Retrofit interface whose suspend POST call fetches the current user's Profile wrapped in an
 * ApiResult.
 */
package com.netease.cloudmusic.minisdkbase.user.bean

import com.netease.cloudmusic.mini.net.api.ApiResult
import retrofit2.http.POST

interface UserApi {
    /**
     * 获取用户详情
     */
    @POST("/openapi/music/basic/user/profile/get/v2")
    suspend fun fetchUserDetail(): ApiResult<Profile>

}
