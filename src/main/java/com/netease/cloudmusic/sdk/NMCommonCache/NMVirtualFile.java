/*
 * Adopts an existing native handle through the base class's InitFromPtr, and clears the stored
 * pointer field when the object is finalized.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

/**
 * Wraps a native virtual file whose handle NMVirtualFileManager.CreateNMVirtualFile returned.
 */
public class NMVirtualFile extends NMCacheBase {
    public NMVirtualFile(long handle) {
        InitFromPtr(handle);
    }

    @Override
    protected void finalize() {
        native_ptr_ = 0;
    }
}
