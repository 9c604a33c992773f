/*
 * Reduces a reply to its numeric code, with CODE_NO_REPLY standing for an absent reply or an
 * absent or unreadable code.
 */
package com.netease.gl.glidentify.http.result;

import org.json.JSONObject;

/**
 * The frame of every identify reply: {"code":200,...}. A missing or unreadable reply
 * counts as failed.
 */
public class GLProtoResult {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_NO_REPLY = -1;

    private final int code;

    public GLProtoResult(JSONObject json) {
        // Example: a null json gives -1, and {"msg":"x"} also gives -1 because optInt falls back
        // to the default. Only {"code":200} makes isSuccess true.
        code = json == null ? CODE_NO_REPLY : json.optInt("code", CODE_NO_REPLY);
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public int getCode() {
        return code;
    }
}
