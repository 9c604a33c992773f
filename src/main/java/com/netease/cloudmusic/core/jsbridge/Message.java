/*
 * Immutable holder of one parsed page call, with every field set once in the constructor. invalid
 * lets a caller reject the call before routing, including when the pair itself is null.
 */
package com.netease.cloudmusic.core.jsbridge;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One parsed page message: method is (handler name, method name).
 */
public class Message {

    public final Pair<String, String> method;
    public final JSONObject params;
    public final JSONArray dataInfoArray;
    public final long seq;
    public final String objectId;
    public final String event;

    public Message(Pair<String, String> method, JSONObject params, JSONArray dataInfoArray, long seq,
                   String objectId, String event) {
        this.method = method;
        this.params = params;
        this.dataInfoArray = dataInfoArray;
        this.seq = seq;
        this.objectId = objectId;
        this.event = event;
    }

    /**
     * True when the handler or the method name is missing.
     */
    public boolean invalid() {
        return method == null || method.first == null || method.second == null;
    }
}
