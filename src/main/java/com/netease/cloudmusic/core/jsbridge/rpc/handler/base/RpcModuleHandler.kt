/*
 * Abstract base for RPC module handlers; it extends ModuleHandler and makes every subclass declare
 * which WebType containers it supports.
 */
package com.netease.cloudmusic.core.jsbridge.rpc.handler.base

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.handler.ModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType

abstract class RpcModuleHandler(dispatcher: JSBridgeDispatcher): ModuleHandler(dispatcher) {
    abstract override fun supportWebType(webType: WebType): Boolean
}
