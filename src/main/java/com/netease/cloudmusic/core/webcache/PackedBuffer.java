package com.netease.cloudmusic.core.webcache;

/**
 * Holds raw bytes and optional compressed bytes. All getters return copies.
 */
public final class PackedBuffer implements PackedData {

    public static final DataSize HEADER = new DataSize(44225);

    public byte[] rawData;
    public byte[] compressedData;

    @Override
    public DataSize getSignature() {
        return HEADER;
    }

    @Override
    public DataSize getRawSize() {
        return new DataSize(rawData == null ? 0 : rawData.length);
    }

    @Override
    public byte[] getPackedBytes() {
        // Falls back to the raw bytes when no compressed data has been set.
        return compressedData == null ? ByteUtils.copy(rawData) : ByteUtils.copy(compressedData);
    }

    @Override
    public byte[] getRawBytes() {
        return ByteUtils.copy(rawData);
    }

    @Override
    public DataSize getPackedSize() {
        return compressedData == null ? getRawSize() : new DataSize(compressedData.length);
    }

    @Override
    public void setCompressedData(final byte[] cache, final int off, final int len) {
        compressedData = new byte[len];
        System.arraycopy(cache, off, compressedData, 0, len);
        if (rawData == null) {
            setRawData(cache, off, len);
        }
    }

    @Override
    public void setRawData(final byte[] cache, final int off, final int len) {
        // Copies the slice, so the caller may reuse cache afterwards.
        rawData = new byte[len];
        System.arraycopy(cache, off, rawData, 0, len);
    }
}
