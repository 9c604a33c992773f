/*
 * Declares a receiver of results: callbackWithAction delivers a NativeRpcResult with an action
 * code, and webType tells which kind of container it is.
 */
package com.netease.cloudmusic.core.rpc.webcontainer.base

import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult

/**
 * Where a dispatcher's answers go: the page of a web view, or another container.
 */
interface IWebContainer {
    fun callbackWithAction(action: Int, result: NativeRpcResult)

    val webType: WebType
}
