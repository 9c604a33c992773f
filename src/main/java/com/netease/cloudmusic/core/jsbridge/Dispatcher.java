/*
 * Routes bridge calls by module name to lazily built handler objects and delivers named events to
 * the handlers that listen for them. Subclasses fill the class maps from the init hooks that the
 * constructor runs. getHandler builds each handler on first use, caches it and, when
 * isEventReceiver agrees, registers it as a receiver. dispatchRpcMessage reads mWebContainer for
 * its support check, so the container must be set before any dispatch.
 */
package com.netease.cloudmusic.core.jsbridge;

import com.netease.cloudmusic.core.jsbridge.handler.MessageHandler;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.rpc.webcontainer.base.IWebContainer;
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Dispatcher {

    /**
     * Maps a module name to a handler class; getHandler creates an instance of that class on first
     * use.
     */
    protected HashMap<String, Class<? extends MessageHandler>> mHandlerClassMap = new HashMap<>();
    private HashMap<String, MessageHandler> mHandlers = new HashMap<>();
    protected HashMap<String, Class[]> mReceiverClassMap = new HashMap<>();
    /**
     * Only handlers that getHandler has already built appear here, so only they receive events.
     */
    protected ArrayList<EventReceiver> mReceivers = new ArrayList<>();
    protected IWebContainer mWebContainer;

    public abstract void notFount(long seq, String objectId);

    public abstract void notFound(NativeRpcMessage message);

    /**
     * These hooks run inside the base constructor, before the subclass constructor body and its
     * field initializers. An override may fill the base maps but cannot rely on subclass fields or
     * on mWebContainer.
     */
    public Dispatcher() {
        initHandler();
        initReceiver();
        initListener();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The shallow copy shares the class maps and the container, while its new cache and
        // receiver list make the copy build its own handlers.
        Dispatcher dispatcher = (Dispatcher) super.clone();
        dispatcher.mHandlers = new HashMap<>();
        dispatcher.mReceivers = new ArrayList<>();
        return dispatcher;
    }

    public abstract void initHandler();

    public void initReceiver() {
    }

    public abstract boolean isEventReceiver(MessageHandler handler);

    public void initListener() {
    }

    public boolean containsClass(Class clazz, Class[] classes) {
        // Compares by identity, so an array holding A does not match a handler of class B that
        // extends A.
        for (Class c : classes) {
            if (clazz == c) {
                return true;
            }
        }
        return false;
    }

    public void dispatchEvent(NativeRpcMessage message) {
        dispatchRpcMessage(message, message.getModule());
    }

    public void dispatchEvent(String event, String data) {
        // Events with no registered classes are dropped.
        Class[] classes = mReceiverClassMap.get(event);
        if (classes != null) {
            for (int i = 0, size = mReceivers.size(); i < size; i++) {
                EventReceiver eventReceiver = mReceivers.get(i);
                Class<? extends EventReceiver> aClass = eventReceiver.getClass();
                if (containsClass(aClass, classes)) {
                    eventReceiver.onEvent(event, data);
                }
            }
        }
    }

    public abstract JSBridgeDispatcher getJSBridgeDispatcher();

    public void dispatchRpcMessage(NativeRpcMessage message, String module) {
        dispatchRpcMessage(message, module, false);
    }

    @Deprecated
    public void dispatchMessage(String module, String method, JSONObject params, JSONArray traps, long seq, String objectId) {
        // Legacy path that skips the web type check.
        MessageHandler handler = getHandler(module);
        if (handler != null) {
            handler.handle(method, params, traps, seq, objectId);
        } else {
            notFount(seq, objectId);
        }
    }

    public MessageHandler getHandler(String module) {
        MessageHandler result = mHandlers.get(module);
        if (result != null) {
            return result;
        } else {
            Class<? extends MessageHandler> handlerClass = mHandlerClassMap.get(module);
            if (handlerClass != null) {
                try {
                    // A non-static inner class constructor takes the enclosing instance as its
                    // first argument, so this dispatcher is passed there. In both branches the
                    // constructor must declare a JSBridgeDispatcher parameter.
                    if (handlerClass.isMemberClass() && !Modifier.isStatic(handlerClass.getModifiers())) {
                        Constructor<? extends MessageHandler> constructor = handlerClass.getDeclaredConstructor(handlerClass.getEnclosingClass(), JSBridgeDispatcher.class);
                        constructor.setAccessible(true);
                        result = constructor.newInstance(this, getJSBridgeDispatcher());
                    } else {
                        Constructor<? extends MessageHandler> constructor = handlerClass.getDeclaredConstructor(JSBridgeDispatcher.class);
                        constructor.setAccessible(true);
                        result = constructor.newInstance(getJSBridgeDispatcher());
                    }
                    // Only a successful build is cached; after a reflection failure the method
                    // returns null and the next call tries again.
                    mHandlers.put(module, result);
                    if (isEventReceiver(result)) {
                        mReceivers.add((EventReceiver) result);
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    public IWebContainer getWebContainer() {
        return mWebContainer;
    }

    public WebType getWebType() {
        return mWebContainer.getWebType();
    }

    public void release() {
        for (Map.Entry<String, MessageHandler> handler : mHandlers.entrySet()) {
            handler.getValue().release();
        }

    }

    public void removeHandler(String module) {
        // The class stays registered, so a later getHandler builds a fresh instance; a module that
        // was never cached removes nothing.
        mReceivers.remove(mHandlers.remove(module));
    }

    public void dispatchRpcMessage(NativeRpcMessage rpcMessage, String module, boolean byPassSupportCheck) {
        if (rpcMessage == null) {
            rpcMessage = new NativeRpcMessage();
        }
        MessageHandler handler = getHandler(module);
        // Dispatches when the check is bypassed, when the handler supports the container's type,
        // or when the container is WEBSOCKET. Anything else, including an unknown module, goes to
        // notFound.
        if (handler != null && (byPassSupportCheck || handler.supportWebType(mWebContainer.getWebType()) || mWebContainer.getWebType() == WebType.WEBSOCKET)) {
            handler.handle(rpcMessage);
        } else {
            notFound(rpcMessage);
        }
    }
}
