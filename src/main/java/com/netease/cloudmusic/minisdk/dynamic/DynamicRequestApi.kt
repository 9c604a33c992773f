/*
 * Retrofit interface for requests whose full URL and parameters are supplied at runtime, used by
 * DynamicRequestImpl to send either a form POST or a GET.
 */
package com.netease.cloudmusic.minisdk.dynamic

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * @Description 动态代理方式请求网络
 */
interface DynamicRequestApi {

    @FormUrlEncoded
    @POST
    fun dynamicPost(@Url url: String, @FieldMap params: HashMap<String, Any>): Call<ResponseBody>

    /**
     * Each map entry is appended to the query string, with its value converted to text.
     */
    @GET
    fun dynamicGet(@Url url: String, @QueryMap params: HashMap<String, Any>): Call<ResponseBody>

}
