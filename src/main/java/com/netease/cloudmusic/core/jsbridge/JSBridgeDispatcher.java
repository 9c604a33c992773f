/*
 * Concrete dispatcher for a web page bridge: it parses JSON call strings, resolves the handler
 * module name and passes the call to the base routing. Replies go back through
 * IWebContainer.callbackWithAction, in load-URL mode for normal results and errors or in
 * evaluate-JS mode. Two built-in modules are registered, one for events and one for trap
 * transfers. A map of TransferSession objects keyed by trap id tracks pending data transfers. The
 * WebView constructors wrap the view in a WebViewContainer, while the container constructors leave
 * mWebView null.
 */
package com.netease.cloudmusic.core.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.core.jsbridge.handler.EventHandler;
import com.netease.cloudmusic.core.jsbridge.handler.MessageHandler;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult;
import com.netease.cloudmusic.core.jsbridge.transfer.DataInfo;
import com.netease.cloudmusic.core.jsbridge.transfer.TransferHandler;
import com.netease.cloudmusic.core.rpc.webcontainer.base.IWebContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeDispatcher extends Dispatcher implements IJSBridgeDispatcher {

    public static final String VERSION = "0.1.2";

    /**
     * Status codes placed in replies through code(int) and NativeRpcResult.configError.
     */
    public static final int CODE_OK = 200;
    public static final int CODE_BAD_REQUEST = 400;
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_UNAUTHORIZED_LEGACY = 402;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_NOT_ACCEPTABLE = 406;
    public static final int CODE_FREQUENCY = 429;
    public static final int CODE_ERROR = 500;
    public static final int CODE_INTERNAL_ERROR = 510;
    public static final String MSG_EVENT = "event";
    public static final String MSG_CLASS = "class";
    public static final String MSG_METHOD = "method";
    public static final String MSG_PARAMS = "params";
    public static final String MSG_TRAPS = "traps";
    public static final String MSG_SEQ = "seq";
    public static final String MSG_OBJECT_ID = "objectId";

    private WebView mWebView;
    private Activity mActivity;
    private Fragment mFragment;


    @Deprecated
    private void callback(long seq, String code, String data, boolean finish, String objectId) {
        logCallbackWithAction(data);
        mWebContainer.callbackWithAction(BridgeConstants.MODE_LOAD_URL, NativeRpcResult.compatConfigCallback(seq, convertEmptyString(code), convertEmptyString(data), finish, convertEmptyString(objectId)));
    }

    public static final String ON_QUERY_CHANGE = "onQueryChange";
    public static final String ON_RESUME = "onResume";
    public static final String ON_PAUSE = "onPause";
    public static final String ON_PAY_AUTH_FINISHED = "onPayAuthFinished";

    public JSBridgeDispatcher(WebView webView) {
        mWebView = webView;
        mWebContainer = new WebViewContainer(webView);
    }

    public JSBridgeDispatcher(Fragment fragment, WebView webView) {
        // The activity is read from the fragment only once, here, so a fragment that is not yet
        // attached gives null.
        mActivity = fragment.getActivity();
        mFragment = fragment;
        mWebView = webView;
        mWebContainer = new WebViewContainer(webView);
    }

    /**
     * mWebView stays null with this constructor, so getWebView returns null.
     */
    public JSBridgeDispatcher(IWebContainer webContainer) {
        mWebContainer = webContainer;
    }

    public JSBridgeDispatcher(IWebContainer webContainer, boolean ignoreType) {
        mWebContainer = webContainer;
        this.ignoreType = ignoreType;
    }

    private void checkAndInsertHandler(String name, Class<? extends MessageHandler> clazz) {
        mHandlerClassMap.put(name, clazz);
    }

    /**
     * For example, code(404) gives {"code":404}.
     */
    private String code(int code) {
        return json("code", code);
    }

    /**
     * null stays null, and "" becomes the two-character text "" so it reads as a JSON empty
     * string; any other text passes through unchanged.
     */
    private String convertEmptyString(String data) {
        if (data == null) {
            return null;
        }
        return TextUtils.equals("", data) ? "\"\"" : data;
    }

    @Deprecated
    public void callbackError(int code, long seq, String objectId) {
        callback(seq, code(code), null, true, objectId);
    }

    @Deprecated
    public void callbackErrorAndFire(int code, long seq, String objectId) {
        // Same as callbackError except that finish is passed as false.
        callback(seq, code(code), null, false, objectId);
    }

    /**
     * Splits a dotted call name into a handler name and a method. For example, "mp.user.info.get"
     * gives module mp, method get, inner class user.info and name "mp.user.info", or "user.info"
     * if that name is unregistered. "a.b" gives (a, b), and a name with no dot gives null.
     */
    private Pair<String, String> getMethod(String method) {
        // The regex split drops trailing empty parts, so "a." becomes a single part and yields
        // null.
        String[] split = method.split("\\.");
        if (split.length >= 2) {
            String module = split[0];
            String methodName = split[split.length - 1];
            String classInJson = null;
            if (split.length > 2) {
                StringBuilder stringBuilder = new StringBuilder(split[1]);
                for (int i = 2; i < split.length - 1; i++) {
                    stringBuilder.append(".");
                    stringBuilder.append(split[i]);
                }
                classInJson = stringBuilder.toString();
            }

            String checkClassName = module;
            if (classInJson != null) {
                checkClassName = module + "." + classInJson;
            }
            // an unregistered "mp." name falls back to the inner class name
            String name;
            if ("mp".equals(module) && classInJson != null && !mHandlerClassMap.containsKey(checkClassName)) {
                name = classInJson;
            } else {
                name = checkClassName;
            }

            return new Pair<>(name, methodName);
        }
        return null;
    }

    /**
     * Reads the arguments as alternating keys and values, with keys cast to String; for example,
     * json("code", 200) gives {"code":200}. A JSONException is printed and the pairs added so far
     * are returned.
     */
    private String json(Object... values) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                jsonObject.put((String) values[i], values[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Initialized after the base constructor and then overwritten by the constructor that takes
     * ignoreType; the shown code reads it only through isIgnoreType.
     */
    private boolean ignoreType = false;

    public boolean isIgnoreType() {
        return ignoreType;
    }

    public void setIgnoreType(boolean ignoreType) {
        this.ignoreType = ignoreType;
    }

    @Override
    public Message parseMessage(String message) {
        Message parsed = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            String event = jsonObject.isNull(MSG_EVENT) ? null : jsonObject.getString(MSG_EVENT);
            String clazz = jsonObject.isNull(MSG_CLASS) ? null : jsonObject.getString(MSG_CLASS);
            if (TextUtils.isEmpty(clazz)) {
                // Without a class key, getMethod splits the dotted method and objectId stays null;
                // seq defaults to 0 through optLong.
                parsed = new Message(jsonObject.isNull(MSG_METHOD) ? null : getMethod(jsonObject.getString(MSG_METHOD)), jsonObject.optJSONObject(MSG_PARAMS), jsonObject.optJSONArray(MSG_TRAPS), jsonObject.optLong(MSG_SEQ), null, event);
            } else {
                // The class and method form the pair only when method and objectId are both
                // present. A missing objectId makes getString throw, which is caught below and
                // leads to a 400 reply with seq 0.
                parsed = new Message(jsonObject.isNull(MSG_METHOD) || jsonObject.isNull(MSG_OBJECT_ID) ? null : new Pair<>(clazz, jsonObject.getString(MSG_METHOD)),
                        jsonObject.optJSONObject(MSG_PARAMS), jsonObject.optJSONArray(MSG_TRAPS), jsonObject.optLong(MSG_SEQ), jsonObject.getString(MSG_OBJECT_ID), event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Bad JSON and invalid messages are answered here with 400, so callers simply drop a null
        // return.
        if (parsed == null || parsed.invalid()) {
            callbackError(CODE_BAD_REQUEST, parsed == null ? 0 : parsed.seq, parsed == null ? null : parsed.objectId);
            return null;
        }

        return parsed;
    }

    @Override
    @Deprecated
    public void callbackResult(int code, long seq, String objectId) {
        // Wraps the code as {"code":n} and sends it as the data with finish set to true.
        callbackResult(code(code), seq, objectId);
    }

    @Deprecated
    public void callbackResultAndFire(int code, long seq, String objectId) {
        callbackResultAndFire(code(code), seq, objectId);
    }

    @Deprecated
    public void callbackResultAndFire(String data, long seq, String objectId) {
        callback(seq, null, data, false, objectId);
    }

    @Deprecated
    public void callbackResult(String data, long seq, String objectId) {
        callback(seq, null, data, true, objectId);
    }

    @Deprecated
    public void callbackResultAndFire(long seq, String objectId, Object... values) {
        callbackResultAndFire(json(values), seq, objectId);
    }

    private void logCallbackWithAction(String action) {

    }

    @Deprecated
    public void callbackError(long seq, String objectId, Object... values) {
        // Here the pairs are sent as the code argument, not as the data.
        callback(seq, json(values), null, true, objectId);
    }

    @Deprecated
    public void callbackResult(long seq, String objectId, Object... values) {
        callbackResult(json(values), seq, objectId);
    }

    @Deprecated
    public void callbackErrorAndFire(long seq, String objectId, Object... values) {
        callback(seq, json(values), null, false, objectId);
    }

    @Deprecated
    public void callbackResultForEvaJs(String data, long seq, String objectId) {
        logCallbackWithAction(data);
        // Uses evaluate-JS mode instead of load-URL; empty strings are converted as in callback.
        mWebContainer.callbackWithAction(BridgeConstants.MODE_EVALUATE_JS, NativeRpcResult.compatConfigCallback(seq, null, convertEmptyString(data), true, convertEmptyString(objectId)));
    }

    public void callbackResultForEvaJs(NativeRpcResult compatData) {
        // A null result skips only the log step and is still passed to the container.
        if (compatData != null) {
            logCallbackWithAction(compatData.getCompatData().getResultString());
        }
        mWebContainer.callbackWithAction(BridgeConstants.MODE_EVALUATE_JS, compatData);
    }

    public void callbackResult(NativeRpcResult result) {
        if (result != null) {
            logCallbackWithAction(result.getCompatData().getResultString());
        }
        mWebContainer.callbackWithAction(BridgeConstants.MODE_LOAD_URL, result);
    }


    @Deprecated
    public void executeJs(String js) {
        // The javascript: prefix makes loadUrl run the text as script in the page; mWebView is set
        // only by the WebView constructors.
        mWebView.loadUrl("javascript:" + js);
    }

    @Override
    public void dispatchJSMessage(String message) {
        // parseMessage has already replied 400 whenever it returns null, and dispatchParsedMessage
        // ignores null.
        Message parsed = parseMessage(message);
        dispatchParsedMessage(parsed);
    }

    public void dispatchParsedMessage(Message parsed) {
        if (parsed != null) {
            // The module used for routing comes from the converted message, not from the raw name.
            NativeRpcMessage rpcMessage = NativeRpcMessage.convertMessage(parsed);
            dispatchRpcMessage(rpcMessage, rpcMessage.getModule());
        }
    }

    @Override
    public void dispatchMessage(NativeRpcMessage rpcMessage) {
        dispatchRpcMessage(rpcMessage, rpcMessage.getModule());
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void attach(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void attach(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void initHandler() {
        // Runs from the base constructor, so the "event" and "_.trap" modules are registered
        // before any dispatch.
        mHandlerClassMap.put(MSG_EVENT, EventHandler.class);
        mHandlerClassMap.put("_.trap", TransferHandler.class);
    }

    @Override
    public void initReceiver() {
        super.initReceiver();
    }

    @Override
    public boolean isEventReceiver(MessageHandler handler) {
        // A handler counts as a receiver if its exact class appears in any event's class array.
        Class<? extends MessageHandler> handlerClass = handler.getClass();
        Set<Map.Entry<String, Class[]>> mapSet = mReceiverClassMap.entrySet();
        for (Map.Entry<String, Class[]> entry : mapSet) {
            if (containsClass(handlerClass, entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void notFound(NativeRpcMessage rpcMessage) {
        // Builds a 404 result for the message and sends it in load-URL mode.
        NativeRpcResult rpcResult = NativeRpcResult.configError(rpcMessage, CODE_NOT_FOUND);
        callbackResult(rpcResult);
    }

    @Override
    public void notFount(long seq, String objectId) {
        // Legacy not-found reply, sent with finish false.
        callbackErrorAndFire(CODE_NOT_FOUND, seq, objectId);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public JSBridgeDispatcher getJSBridgeDispatcher() {
        return this;
    }

    /**
     * Maps a trap id to the session that owns it; the map is created on the first addDataReceiver,
     * so lookups before then return null.
     */
    private HashMap<String, TransferSession> mDataReceivers;

    public TransferSession getDataReceiver(String trapId) {
        return mDataReceivers != null ? mDataReceivers.get(trapId) : null;
    }

    public void addDataReceiver(TransferSession session) {
        if (mDataReceivers == null) {
            mDataReceivers = new HashMap<>();
        }
        // Each DataInfo is registered under its own id, so one session can hold several trap ids.
        Iterator<Map.Entry<String, DataInfo>> entryIterator = session.getDataInfos().entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, DataInfo> entry = entryIterator.next();
            DataInfo dataInfo = entry.getValue();
            String trapId = dataInfo.getId();
            // When a trap id is already held, the new session takes it over and the previous
            // holder's storage for that id is closed.
            TransferSession already = mDataReceivers.put(trapId, session);
            if (already != null) {
                already.closeStorage(trapId);
            }
            // The DataInfo JSON is inserted as the call argument, and Locale.US keeps the
            // formatting independent of the device locale.
            String format = String.format(Locale.US, "javascript:window.MNBTrapResolve(%s)", dataInfo.getJson());
            // the page of the container's web view resolves the trap; other containers have none
            if (mWebContainer instanceof WebViewContainer) {
                ((WebViewContainer) mWebContainer).getWebView().loadUrl(format);
            }
        }
    }

    public void removeDataReceiver(String trapId) {
        // Removes only the mapping; the session's storage is not closed here.
        if (mDataReceivers != null) {
            mDataReceivers.remove(trapId);
        }
    }
}
