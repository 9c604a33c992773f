/*
 * Wraps a native buffer source whose handle is passed to the constructor. Reads, seeks and
 * lifecycle calls go straight to native code, and a SourceDataRequest can be attached as its data
 * supplier.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

public class NMBufferSource extends NMCacheBase {
    public NMBufferSource(long const_char_handler) {
        // Binds to the existing native handle instead of allocating one, unlike the wrappers that
        // call InitPtr.
        InitFromPtr(const_char_handler);
    }

    @Override
    public void finalize() {
        DeletePtr();
        // Zeroing the handle after release makes later CheckNativePtr calls throw.
        native_ptr_ = 0;
    }

    public native long Size();
    public native long SourceID();
    public native int Open();
    public native void Close();
    public native void Abort();
    public native void Stop();
    public native void Preload();
    public native int Read (byte[]buf, long len);
    public native long Seek(long ts, long whence);
    public native void SetRequestMaxRangeSize(long len);
    public native void SetDataRequest(SourceDataRequest request);

    private native void DeletePtr();

}
