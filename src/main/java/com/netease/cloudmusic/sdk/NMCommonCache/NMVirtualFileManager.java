/*
 * Owns a native virtual file manager that is allocated at construction and released in finalize,
 * and logs each step under the NMVirtualFileManager tag. The instance methods pass several kinds
 * of work to native code: configuration, size limits, cache queries and deletion, extra-file reads
 * and writes, and the creation of virtual files and buffer sources. The static methods need no
 * instance and set network info and a logger callback.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

import android.util.Log;

public class NMVirtualFileManager extends NMCacheBase{

    public NMVirtualFileManager(){
        InitPtr();
        Log.i("NMVirtualFileManager", "Alloc");
    }

    @Override
    protected void finalize() {
        DeletePtr();
        native_ptr_ = 0;
        Log.i("NMVirtualFileManager", "Delete");
    }
    private native void InitPtr();
    private native void DeletePtr();

    public native long CreateNMVirtualFile(String const_char_handler);

    /**
     * The returned long has the type of handle that the NMBufferSource constructor takes.
     */
    public native long CreateBufferSource(NMBufferSourceHandler handler, String const_char_handler, String source);

    public native void SetVirtualFileManagerHandler(NMVirtualFileManagerHandler handler);

    public native void SetConfig(String configs);

    public native long SetMaxSize(long max_size);

    public native int DeleteAll();

    public native long CacheSize();

    public native String CacheInfo(String op, final int op_method);

    public native String Delete(String op, int op_method);

    public native String AllCacheInfo(boolean an_all);

    public native boolean WriteExtFile(String data, String path);

    public native String ReadExtFile(String path);

    public native boolean DeleteExtFile(String path);

    public native static void SetNetworkClassInfo(String info);

    public native static void SetLoggerCallback(INMLogger callback, int level);
}
