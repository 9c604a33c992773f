/*
 * Holds one shared RPCPlayManager. The first init builds it and registers its
 * playCommandDispatcher globally. Later calls only add their callback to it.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager

/**
 * 不要傻傻创建多个RPCPlayManager
 */
object RPCPlayManagerFactory {

    private var rpcPlayManager: RPCPlayManager? = null

    fun init(playEventCallback: PlayEventCallback): RPCPlayManager {
        return rpcPlayManager?.let {
            rpcPlayManager?.addPlayEventCallback(playEventCallback)
            rpcPlayManager!!
        } ?: kotlin.run {
            RPCPlayManager(playEventCallback).also {
                rpcPlayManager = it
                GlobalPlayConnectionInfoManager.getInstance().addDispatcher(it.playCommandDispatcher)
            }
        }
    }
}
