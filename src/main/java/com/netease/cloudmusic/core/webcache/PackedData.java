package com.netease.cloudmusic.core.webcache;

/** A block of archive data held raw and, when packed, compressed. */
public interface PackedData {
    DataSize getSignature();

    DataSize getRawSize();

    DataSize getPackedSize();

    byte[] getPackedBytes();

    byte[] getRawBytes();

    void setCompressedData(byte[] cache, int off, int len);

    void setRawData(byte[] cache, int off, int len);
}
