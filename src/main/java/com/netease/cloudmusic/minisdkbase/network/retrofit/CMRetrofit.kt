package com.netease.cloudmusic.minisdkbase.network.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig

/**
 * 网络请求服务
 */
object CMRetrofit {

    const val TAG: String = "CMRetrofit"

    const val KEY_BASE_URL: String = "sp_test_open_api_url"

    // baseUrl 参数未使用，始终返回同一个Retrofit实例
    fun getRetrofit2(baseUrl: String = ""): Retrofit {
        return retrofit
    }

    /**
     * Built once on first access and shared after that. The client copies okHttpClient's settings
     * at that moment, so later changes to okHttpClient are not picked up.
     */
    private val releaseRetrofitLazy: Lazy<Retrofit> = lazy {
        val clientBuilder = CMNetworkConfig.okHttpClient.newBuilder()
        Retrofit.Builder().apply {
            // Ignored per call, since getRetrofit2 never passes its baseUrl here.
            // A base url stored under KEY_BASE_URL (a test server) replaces the fixed host.
            baseUrl(CMSharedPreferences.getString(KEY_BASE_URL) ?: "https://openapi.example")
            addConverterFactory(GsonConverterFactory.create())
            client(clientBuilder.build())
        }.build()
    }


    val retrofit: Retrofit
        get() = getReleaseRetrofit()

    fun getReleaseRetrofit(): Retrofit {
        return releaseRetrofitLazy.value
    }

}
