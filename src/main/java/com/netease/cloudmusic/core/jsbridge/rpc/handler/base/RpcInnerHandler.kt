/*
 * Abstract base for RPC inner handlers; it extends InnerHandler and makes every subclass declare
 * which WebType containers it supports.
 */
package com.netease.cloudmusic.core.jsbridge.rpc.handler.base

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType

abstract class RpcInnerHandler(dispatcher: JSBridgeDispatcher): InnerHandler(dispatcher) {
    abstract override fun supportWebType(webType: WebType): Boolean
}
