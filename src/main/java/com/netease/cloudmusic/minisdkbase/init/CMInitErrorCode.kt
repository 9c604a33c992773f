/*
 * Groups the initialization error codes as integer constants by range: 0 is success, 1000s
 * authorization, 2000 user data, 3000s SDK state, 4000s device, 10001 playlist recommendation.
 */
package com.netease.cloudmusic.minisdkbase.init

/**
 * 网易云小程序服务初始化错误码
 */
object CMInitErrorCode {

    /**
     * 成功
     */
    const val ERROR_CODE_NO_ERROR = 0

    /**
     * 未知错误
     */
    const val ERROR_CODE_OAUTH_UNKNOWN = 1000

    /**
     * 设备信息为空
     */
    const val ERROR_CODE_OAUTH_DEVICE_INFO_NULL = 1001

    /**
     * 应用信息为空
     */
    const val ERROR_CODE_OAUTH_APP_INFO_NULL = 1002

    /**
     * 初始化网易云音乐用户数据错误
     */
    const val ERROR_CODE_INIT_USER = 2000

    /**
     * 小程序 sdk 尚未初始化
     */
    const val ERROR_CODE_SDK_UN_INIT = 3001

    /**
     * 初始化 sdk 时未开启云音乐 ui
     */
    const val ERROR_CODE_INIT_SDK_WITHOUT_ENABLE_UI = 3002

    /**
     * 不支持的设备类型
     */
    const val ERROR_CODE_DEVICE_UN_SUPPORT = 4001


    /**
     * 歌单推荐相关功能错误码
     */
    const val ERROR_CODE_BIZ_RCMD_PLAYLIST = 10001

    /**
     * Uses the 5000 range even though it is declared after 10001, and its value must stay distinct
     * from every other code here.
     */
    const val ERROR_CODE_UN_SUPPORT_PLAY_COMMAND = 5001
}
