/*
 * Abstract base for RPC object handlers; it extends ObjectHandler and makes every subclass declare
 * which WebType containers it supports.
 */
package com.netease.cloudmusic.core.jsbridge.rpc.handler.base

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.handler.ObjectHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType

abstract class RpcObjectHandler(dispatcher: JSBridgeDispatcher): ObjectHandler(dispatcher) {
    abstract override fun supportWebType(webType: WebType): Boolean
}
