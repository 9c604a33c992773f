/*
 * Declares Retrofit endpoints for anonymous login and token refresh, each sent as a form-encoded
 * POST. Each endpoint appears twice: a suspend function that returns the ApiResult directly to
 * coroutine callers, and a Call-returning twin for callers that execute or enqueue the request
 * themselves.
 */
package com.netease.cloudmusic.minisdk

import com.netease.cloudmusic.mini.net.api.ApiResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdk.login.bean.LoginToken

interface AuthApi {
    @FormUrlEncoded
    @POST("/openapi/music/basic/oauth2/login/anonymous")
    suspend fun loginAnonymous(@Field("clientId") clientId: String): ApiResult<LoginToken>

    @FormUrlEncoded
    @POST("/openapi/music/basic/oauth2/login/anonymous")
    fun loginAnonymousCall(@Field("clientId") clientId: String): Call<ApiResult<LoginToken>>

    /**
     * The paired methods share path and field names, so a change to one must be mirrored in its
     * twin.
     */
    @FormUrlEncoded
    @POST("/openapi/music/basic/user/oauth2/token/refresh/v2")
    suspend fun refreshToken(
        @Field("clientId") clientId: String,
        @Field("clientSecret") clientSecret: String,
        @Field("refreshToken") refreshToken: String
    ): ApiResult<AccessToken>

    @FormUrlEncoded
    @POST("/openapi/music/basic/user/oauth2/token/refresh/v2")
    fun refreshTokenCall(
        @Field("clientId") clientId: String,
        @Field("clientSecret") clientSecret: String,
        @Field("refreshToken") refreshToken: String
    ): Call<ApiResult<AccessToken>>
}
