package com.netease.cloudmusic.minisdkbase.network.interceptor

/**
 * 无AccessToken状态处理器
 */
interface INoAccessTokenHandler {

    /**
     * 无accessToken时的处理
     */
    fun onNoAccessTokenHandle()

}
