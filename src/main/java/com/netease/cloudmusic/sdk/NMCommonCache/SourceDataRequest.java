/*
 * Abstract bridge through which Java code supplies data to native code. Each instance allocates
 * its own native object. Subclasses implement Start and Stop for a byte range and report progress
 * through the OnDataRequest methods, which pass the stored handle and the range id to native code.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

public abstract class SourceDataRequest extends NMCacheBase{
    public SourceDataRequest() {
        InitPtr();
    }
    @Override
    protected void finalize() {
        DeletePtr();
        native_ptr_ = 0;
    }
    private native void InitPtr();
    private native void DeletePtr();
    public abstract long Start(long range_id, long start_pos, long length);
    public abstract void Stop();

    public void OnDataRequestBegin(long range_id) {
        OnNativeDataRequestBegin(native_ptr_, range_id);
    }

    public void OnDataRequestData(long range_id, byte[] data_buf, long offset, long length) {
        // The native signature takes length before offset, so these two arguments are reordered
        // here; keep both sides matched if either changes.
        OnNativeDataRequestData(native_ptr_, range_id, data_buf, length, offset);
    }

    public void OnDataRequestEnd(long range_id, String error) {
        OnNativeDataRequestEnd(native_ptr_, range_id, error);
    }

    public native void OnNativeDataRequestBegin(long native_ptr_, long range_id);
    public native void OnNativeDataRequestData(long native_ptr_, long range_id, byte[] data_buf, long length, long offset);
    public native void OnNativeDataRequestEnd(long native_ptr_, long range_id, String error);

    protected String song_id_;
}
