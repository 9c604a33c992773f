/*
 * Turns a method name, a URL and a JSON parameter object into a Retrofit call through one shared
 * instance. dynamicRequest copies the JSON into a map on the caller's thread, so a JSONException
 * is thrown there. It then runs the call on the IO dispatcher in MiniPlayerSDK.sdkScope and hands
 * the body text to the callback on that thread.
 */
package com.netease.cloudmusic.minisdk.dynamic

import okhttp3.ResponseBody
import retrofit2.Call
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * @Description 动态解析请求方式类
 */
class DynamicRequestImpl {

    /**
     * Built from the shared CMRetrofit.retrofit when the instance is created, and the lazy
     * instance below creates only one.
     */
    private val api: DynamicRequestApi =
        CMRetrofit.retrofit.create(DynamicRequestApi::class.java)

    companion object {

        const val TAG = "DynamicRequestImpl"
        const val METHOD_GET = "GET"
        const val METHOD_POST = "POST"

        //实现单例模式
        val instance: DynamicRequestImpl by lazy { DynamicRequestImpl() }
    }

    /**
     * 请求方法，根据不同的网络请求类型，进入不同的网络请求处理逻辑
     */
    @Throws(JSONException::class)
    fun dynamicRequest(
        method: String,
        url: String,
        paramsJson: JSONObject,
        callback: (String?) -> Unit
    ) {
        // Flat copy of paramsJson: for example, {"id":1,"q":"a"} becomes id→1 and q→"a", and a
        // nested object is stored as its JSONObject value.
        val paramsMap = HashMap<String, Any>()
        //解析参数，根据传来的json，遍历json，取出参数名与参数值
        val keys: Iterator<String> = paramsJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = paramsJson[key]
            paramsMap[key] = value
        }

        //开启协程，切换到异步线程进行网络请求
        MiniPlayerSDK.sdkScope.launch(Dispatchers.IO){
            runCatching {
                // Matching is exact and case-sensitive, so "get" or "PUT" yields null; then no
                // request is sent and the callback receives null.
                val result: Call<ResponseBody>? = when (method) {
                    METHOD_GET -> {
                        api.dynamicGet(url, paramsMap)
                    }
                    METHOD_POST -> {
                        api.dynamicPost(url, paramsMap)
                    }
                    else -> {
                        null
                    }
                }
                // body() is null for a non-2xx response, so the callback also receives null in
                // that case.
                val resultBody = result?.execute()?.body()
                // If anything in this block throws, including the network call, the callback
                // instead receives the exception's localizedMessage through the same String
                // parameter.
                callback(resultBody?.string())
            }.onFailure { callback(it.localizedMessage) }
        }

    }

}
