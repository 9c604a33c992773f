/*
 * Base for the JNI wrappers: it loads the NMCommonCache library when the class initializes, holds
 * the native handle and makes subclasses release it in finalize.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

public abstract class NMCacheBase {
    public static native String GetVersion();
    @Override
    protected abstract void finalize();

    protected native void InitFromPtr(long const_char_handler);

    public void CheckNativePtr() throws JNIInvalidException {
        if (native_ptr_ == 0) {
            // Takes a frame a fixed depth up the stack to name the caller; class and method names
            // are joined with no separator.
            StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
            throw new JNIInvalidException("Invalid Native Handle " +
                traceElement.getClassName() + traceElement.getMethodName());
        }
    }
    static {
        System.loadLibrary("NMCommonCache");
    }
    protected long native_ptr_ = 0;
}
