package com.netease.cloudmusic.minisdkbase.config

/**
 * 全局相关变量
 */
object GlobalConfigsProvider {

    /**
     * SDK配置的持有者
     */
    lateinit var sdkConfig: SDKConfig

}
