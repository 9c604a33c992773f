/*
 * Pairs the frame of a reply with an optional payload of any type. The one-argument constructor
 * leaves data null, which suits replies that failed or carried nothing.
 */
package com.netease.gl.glidentify.http.result;

/**
 * A reply's frame and, when it succeeded and carried one, its parsed payload.
 */
public class GLResult<T> {
    private final GLProtoResult protoResult;
    private final T data;

    public GLResult(GLProtoResult protoResult) {
        this(protoResult, null);
    }

    public GLResult(GLProtoResult protoResult, T data) {
        this.protoResult = protoResult;
        this.data = data;
    }

    public GLProtoResult getProtoResult() {
        return protoResult;
    }

    public T getData() {
        return data;
    }
}
