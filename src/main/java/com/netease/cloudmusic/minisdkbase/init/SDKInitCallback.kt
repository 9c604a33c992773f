package com.netease.cloudmusic.minisdkbase.init

import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR

/**
 * sdk 初始化回调
 */
interface SDKInitCallback {

    /**
     * ticket 信息请求
     *
     * @param listener 在获取到 ticket 后，sdk 需要调用 listener 的 [OnUserTicketGotListener.onTicketGot] 方法
     */
    fun onUserTicketRequired(listener: OnUserTicketGotListener){}

    /**
     * 初始化成功
     */
    fun onSuccess(){}

    /**
     * 初始化失败
     *
     * @param error
     */
    fun onError(error: ERROR?){}
}
