package com.netease.cloudmusic.minisdkbase.network.interceptor

/**
 * 需要处理AccessToken过期刷新的请求
 */
interface IAccessTokenRefreshHandler {

    /**
     * 处理AccessToken过期刷新
     */
    fun onAccessTokenRefreshHandle()

    /**
     * 该url的请求是否需要进行AccessToken刷新检查
     */
    fun needCheckAccessTokenRefresh(url: String): Boolean

}
