/*
 * Runs one bridge call from a web page, either at once or after its attached data arrives. A
 * message with no data-array info goes straight to handleInner; otherwise a TransferSession is
 * built, stored under the message's sequence number in mDataReceiverMap, registered with the
 * dispatcher, and handed to preHandle. A later onTransfer call for that sequence rebuilds a
 * message, swaps string parameters for the session's data, and passes it to handleInner, whose
 * default forwards to the deprecated three-argument handle. release closes the stored sessions.
 */
package com.netease.cloudmusic.core.jsbridge.handler;

import android.util.LongSparseArray;

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.jsbridge.TransferSession;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult;
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType;
import com.netease.cloudmusic.mini.common.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InnerHandler implements MessageHandler {

    public JSBridgeDispatcher mDispatcher;

    /**
     * Created lazily by the first call that carries data and stays null until then, which is why
     * release checks for null.
     */
    protected LongSparseArray<TransferSession> mDataReceiverMap;

    public InnerHandler(JSBridgeDispatcher dispatcher) {
        super();
        mDispatcher = dispatcher;
    }

    /**
     * Renders the full stack trace into a String through an in-memory PrintStream; the flush comes
     * before the close so that all buffered text has reached the byte stream before toString reads
     * it.
     */
    private String dumpStackTrace(Throwable error) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(baos);
        try {
            error.printStackTrace(stream);
            stream.flush();
        } finally {
            IoUtils.closeSilently(stream);
        }
        return baos.toString();
    }

    private void handleData(NativeRpcMessage message) {
        // With no data array there is nothing to wait for, so the subclass runs at once.
        if (message.getDataArrayInfo() == null || message.getDataArrayInfo().length() == 0) {
            try {
                handleInner(message);
            } catch (Throwable t) {
                mDispatcher.callbackResult(NativeRpcResult.configError(message, JSBridgeDispatcher.CODE_INTERNAL_ERROR));
                t.printStackTrace();
            }
            return;
        }

        TransferSession session = new TransferSession(this, message.getParams(), message.getSeq(), message.getObjectId(), message.getDataArrayInfo());
        if (mDataReceiverMap == null) {
            mDataReceiverMap = new LongSparseArray<>();
        }
        // Sessions are keyed by sequence number, so a second message with the same sequence
        // replaces the earlier session in this map.
        mDataReceiverMap.put(message.getSeq(), session);
        mDispatcher.addDataReceiver(session);
        // handleInner is not called on this path; the subclass starts waiting in preHandle, and
        // the work resumes through onTransfer.
        preHandle(session);
    }

    public void removeDataReceiver(long seq) {
        mDataReceiverMap.remove(seq);
    }

    public void onDataReceived(String eventName,TransferSession session) {

    }

    public void preHandle(TransferSession session) {

    }

    public void onTransfer(JSONObject params, long seq, String objectId) {
        // The rebuilt message carries only the sequence number, the object id and the params.
        NativeRpcMessage message = new NativeRpcMessage();

        if (objectId != null) {
            message.getMeta().setObjectId(objectId);
        }
        message.getMeta().setSeq(seq);
        if (params != null) {
            TransferSession refreshedSession = mDataReceiverMap.get(seq);
            if (refreshedSession != null) {
                Iterator<String> iterator = params.keys();
                // Replacements are gathered first and written after the loop, so params is not
                // changed while its keys are being iterated.
                Map<String, Object> replace = new HashMap<>();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    if (!params.has(key) || params.isNull(key)) {
                        continue;
                    }
                    try {
                        Object param = params.get(key);
                        // Only String values are looked up in the session; for example
                        // {"file":"k1","n":3}, with session data for "k1", becomes {"file":<that
                        // data>,"n":3}, and a string with no data stays as it was.
                        if (param instanceof String) {
                            param = refreshedSession.getData((String) param);
                            if (param != null) {
                                replace.put(key, param);
                            }
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                for(Map.Entry<String,Object> entry : replace.entrySet()) {
                    try {
                        params.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Params are attached even when no session exists for this sequence, in which case
            // they are left unchanged.
            message.setParams(params);
        }
        handleInner(message);
    }

    @Deprecated
    @Override
    public final void handle(String method, JSONObject params, JSONArray dataArrayInfo,long seq, String objectId) {
        // Same branching as handleData, but the no-data path calls the three-argument handle
        // directly and nothing catches its exceptions.
        if(dataArrayInfo != null && dataArrayInfo.length() != 0) {
            TransferSession session = new TransferSession(this,params,seq,objectId,dataArrayInfo);
            if(mDataReceiverMap == null) {
                mDataReceiverMap = new LongSparseArray<>();
            }
            mDataReceiverMap.put(seq, session);
            mDispatcher.addDataReceiver(session);
            preHandle(session);
        } else {
            handle(params,seq,objectId);
        }
    }
    @Override
    public final void handle(NativeRpcMessage message) {
        handleData(message);
    }

    public void handleInner(NativeRpcMessage message) {
        handle(message.getParams(), message.getSeq(), message.getObjectId());
    }

    @Deprecated
    public void handle(JSONObject params, long seq, String objectId) {}


    @Override
    public void release() {
        if (mDataReceiverMap != null) {
            final int length = mDataReceiverMap.size();
            for (int i = 0; i < length; ++i) {
                TransferSession session = mDataReceiverMap.valueAt(i);
                session.closeAll();
            }
        }
    }

    @Override
    public boolean supportWebType(WebType type) {
        return type == WebType.H5;
    }
}
