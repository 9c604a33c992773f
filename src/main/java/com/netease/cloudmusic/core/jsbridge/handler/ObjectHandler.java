/*
 * Lets a page create several instances of one native object kind, keyed by objectId, with this
 * handler acting as the prototype. A "new" call clones the prototype with empty object and
 * listener maps and stores the clone, and "destroy" removes it. Every call whose id resolves to a
 * clone, including new and destroy, is then dispatched on that clone. A second new for a live id,
 * or a destroy for an unknown id, is answered with CODE_BAD_REQUEST, and events and release are
 * passed on to every stored clone.
 */
package com.netease.cloudmusic.core.jsbridge.handler;

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ObjectHandler extends ModuleHandler implements Cloneable {

    protected final static String METHOD_NEW = "new";

    protected final static String METHOD_DESTROY = "destroy";

    /**
     * Filled only on the prototype; each clone gets its own empty map in clone.
     */
    private HashMap<String, ObjectHandler> mObjectMap = new HashMap<>();

    public ObjectHandler(JSBridgeDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so both maps are replaced to keep clones from
        // sharing instances or listener counts with the prototype or with each other.
        ObjectHandler cloneObj = (ObjectHandler) super.clone();
        cloneObj.mObjectMap = new HashMap<>();
        cloneObj.mEventListenerMap = new HashMap<>();
        return cloneObj;
    }

    @Deprecated
    @Override
    public final void handle(String method, JSONObject params,JSONArray dataArrayInfo, long seq, String objectId) {
        ObjectHandler object = mObjectMap.get(objectId);
        if (METHOD_NEW.equals(method)) {
            if (object != null) {
                mDispatcher.callbackErrorAndFire(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId);
                return;
            } else {
                try {
                    // If cloning fails, object stays null and the call is dropped without a reply.
                    object = (ObjectHandler) this.clone();
                    mObjectMap.put(objectId, object);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } else if (METHOD_DESTROY.equals(method)) {
            if (object == null) {
                mDispatcher.callbackErrorAndFire(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId);
                return;
            } else {
                // Removed from the map before dispatch, so the destroy call still reaches the
                // clone's own handler.
                mObjectMap.remove(objectId);
            }
        }
        // For any other method whose id has no clone, nothing is dispatched and no error is sent.
        if (object != null) {
            object.dispatchMessage(method, null, params, dataArrayInfo, seq, objectId);
        }
    }

    @Override
    public void handle(NativeRpcMessage message) {
        ObjectHandler object = mObjectMap.get(message.getObjectId());
        if (METHOD_NEW.equals(message.getMethod())) {
            if (object != null) {
                mDispatcher.callbackResult(NativeRpcResult.configErrorAndFire(message, JSBridgeDispatcher.CODE_BAD_REQUEST));
                return;
            } else {
                try {
                    object = (ObjectHandler) this.clone();
                    mObjectMap.put(message.getObjectId(), object);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } else if (METHOD_DESTROY.equals(message.getMethod())) {
            if (object == null) {
                mDispatcher.callbackResult(NativeRpcResult.configErrorAndFire(message, JSBridgeDispatcher.CODE_BAD_REQUEST));
                return;
            } else {
                mObjectMap.remove(message.getObjectId());
            }
        }
        if (object != null) {
            object.dispatchRpcMessage(message, message.getMethod(), mDispatcher.isIgnoreType());
        }
    }

    /**
     * Reaches the inherited release, which the final override below does not call; the prototype
     * uses this to release each clone.
     */
    public void objectRelease(){
        super.release();
    }

    @Override
    public final void release() {
        // Releases each clone and then forgets them all; the prototype's own inherited release is
        // not run here.
        for (Map.Entry<String, ObjectHandler> entry : mObjectMap.entrySet()) {
            entry.getValue().objectRelease();
        }
        mObjectMap.clear();
    }

    @Override
    public void onEvent(String event, String params) {
        // Only clones receive the event; the prototype itself does not dispatch it.
        for(Map.Entry<String,ObjectHandler> entry : mObjectMap.entrySet()) {
            entry.getValue().dispatchEvent(event, params);
        }
    }
}
