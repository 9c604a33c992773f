/*
 * Declares what a handler offers. The deprecated handle takes a call's parts one by one and the
 * newer one a whole NativeRpcMessage; supportWebType lets a handler refuse some container types,
 * and release frees it.
 */
package com.netease.cloudmusic.core.jsbridge.handler;

import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the dispatcher calls on a registered module, inner or object handler.
 */
public interface MessageHandler {

    @Deprecated
    void handle(String method, JSONObject params, JSONArray traps, long seq, String objectId);

    void handle(NativeRpcMessage message);

    boolean supportWebType(WebType type);

    void release();
}
