/*
 * Routes calls for one module to per-method handler classes through the Dispatcher base, using
 * mHandlerClassMap, dispatchRpcMessage and dispatchEvent, and adds three built-in methods for page
 * event listeners. _addEventListener and _removeEventListener keep a count per event name in
 * mEventListenerMap. _event sends its params back to the page only when that count is positive or
 * the message is forced, and getEventCallbackType picks which dispatcher callback carries it.
 * Methods with no registered handler are answered with CODE_NOT_FOUND.
 */
package com.netease.cloudmusic.core.jsbridge.handler;

import android.text.TextUtils;

import com.netease.cloudmusic.core.jsbridge.BridgeConstants;
import com.netease.cloudmusic.core.jsbridge.Dispatcher;
import com.netease.cloudmusic.core.jsbridge.EventReceiver;
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult;
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler;
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ModuleHandler extends Dispatcher implements MessageHandler, EventReceiver {

    protected JSBridgeDispatcher mDispatcher;
    /**
     * Listener count per event name; a missing key counts as zero.
     */
    protected HashMap<String, Integer> mEventListenerMap = new HashMap<>();

    public ModuleHandler(JSBridgeDispatcher dispatcher) {
        super();
        mDispatcher = dispatcher;
        mWebContainer = dispatcher.getWebContainer();
    }

    @Override
    public void initListener() {
        super.initListener();
        // Registered after super.initListener, so these three entries replace any handler the base
        // mapped under the same names.
        mHandlerClassMap.put("_addEventListener", AddEventListenerHandler.class);
        mHandlerClassMap.put("_removeEventListener", RemoveEventListenerHandler.class);
        mHandlerClassMap.put("_event", DispatchEventHandler.class);
    }

    /**
     * The default picks MODE_LOAD_URL for every event; subclasses can override it so _event
     * replies go through callbackResultForEvaJs instead.
     */
    public int getEventCallbackType(String event) {
        return BridgeConstants.MODE_LOAD_URL;
    }

    @Override
    public boolean supportWebType(WebType type) {
        return type == WebType.H5;
    }

    @Override
    public void notFount(long seq, String objectId) {
        mDispatcher.callbackError(JSBridgeDispatcher.CODE_NOT_FOUND, seq,objectId);
    }

    public void addEvent(NativeRpcMessage message) {
        if (!TextUtils.isEmpty(message.getEvent())) {
            // Counts registrations rather than flags, so add, add, remove leaves 1 and
            // hasEventListener still returns true.
            int call = mEventListenerMap.get(message.getEvent()) == null ? 0 : mEventListenerMap.get(message.getEvent());
            mEventListenerMap.put(message.getEvent(), ++call);
        }
    }

    public void removeEvent(NativeRpcMessage message) {
        if (!TextUtils.isEmpty(message.getEvent())) {
            int call = mEventListenerMap.get(message.getEvent()) == null ? 0 : mEventListenerMap.get(message.getEvent());
            // The count never goes below zero, and removing an event that was never added has no
            // effect; an entry that reaches 0 stays in the map.
            if (call > 0) {
                mEventListenerMap.put(message.getEvent(), --call);
                return;
            }
        }
    }

    public boolean hasEventListener(String event) {
        // A null or empty event name never has a listener.
        if (!TextUtils.isEmpty(event)) {
            int call = mEventListenerMap.get(event) == null ? 0 : mEventListenerMap.get(event);
            return call > 0;
        }
        return false;
    }

    @Override
    public void handle(NativeRpcMessage message) {
        dispatchRpcMessage(message, message.getMethod(), mDispatcher.isIgnoreType());
    }

    @Deprecated
    @Override
    public void handle(String method, JSONObject params, JSONArray dataArrayInfo, long seq, String objectId) {
        dispatchMessage(method, null, params, dataArrayInfo, seq, objectId);
    }

    @Override
    public void notFound(NativeRpcMessage message) {
        mDispatcher.callbackResult(NativeRpcResult.configError(message, JSBridgeDispatcher.CODE_NOT_FOUND));
    }

    @Override
    public void onEvent(String event, String params) {
        dispatchEvent(event, params);
    }

    @Override
    public boolean isEventReceiver(MessageHandler handler) {
        return handler instanceof EventReceiver;
    }

    @Override
    public JSBridgeDispatcher getJSBridgeDispatcher() {
        return mDispatcher;
    }

    /**
     * Inner, non-static classes, so each can reach the enclosing module's counters through
     * ModuleHandler.this; they reply with success straight after updating the count.
     */
    public class AddEventListenerHandler extends RpcInnerHandler {

        public AddEventListenerHandler(JSBridgeDispatcher dispatcher) {
            super(dispatcher);
        }

        @Override
        public boolean supportWebType(WebType type) {
            return type == WebType.H5;
        }

        @Override
        public void handleInner(NativeRpcMessage message) {
            ModuleHandler.this.addEvent(message);
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(message));
        }
    }

    public class RemoveEventListenerHandler extends RpcInnerHandler {

        public RemoveEventListenerHandler(JSBridgeDispatcher dispatcher) {
            super(dispatcher);
        }

        @Override
        public boolean supportWebType(WebType type) {
            return type == WebType.H5;
        }

        @Override
        public void handleInner(NativeRpcMessage message) {
            ModuleHandler.this.removeEvent(message);
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(message));
        }
    }

    public class DispatchEventHandler extends RpcInnerHandler {

        public DispatchEventHandler(JSBridgeDispatcher dispatcher) {
            super(dispatcher);
        }

        @Override
        public boolean supportWebType(WebType type) {
            return type == WebType.H5;
        }

        @Override
        public void handleInner(NativeRpcMessage message) {
            String eventName = message.getEvent();
            // With no listener and no force flag, the method returns without sending any result.
            if (ModuleHandler.this.hasEventListener(eventName) || message.isEventForce()) {
                if (ModuleHandler.this.getEventCallbackType(eventName) == BridgeConstants.MODE_LOAD_URL) {
                    mDispatcher.callbackResult(NativeRpcResult.configSuccess(message, message.getParams()));
                } else {
                    mDispatcher.callbackResultForEvaJs(NativeRpcResult.configSuccess(message, message.getParams()));
                }
                return;
            }
        }
    }
}
