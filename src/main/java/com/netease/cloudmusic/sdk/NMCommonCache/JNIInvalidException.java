/*
 * A checked exception with a message only, so callers of the cache wrapper must handle a dead
 * native handle explicitly.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

/**
 * Thrown by NMCacheBase.CheckNativePtr when the native handle is gone.
 */
public class JNIInvalidException extends Exception {
    public JNIInvalidException(String message) {
        super(message);
    }
}
