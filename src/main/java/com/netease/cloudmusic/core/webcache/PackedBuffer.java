/*
 * Stores the raw bytes of one zip extra field under a fixed header id, keeping local file data and
 * central directory data apart. The central directory getters fall back to the local data when no
 * central data has been set.
 */
package com.netease.cloudmusic.core.webcache;

import org.apache.commons.compress.archivers.zip.ZipExtraField;
import org.apache.commons.compress.archivers.zip.ZipShort;

/**
 * Holds an extra field's local file data and optional central directory data. All getters return
 * copies.
 */
public final class PackedBuffer implements ZipExtraField {

    public static final ZipShort HEADER = new ZipShort(44225);

    public byte[] localFileData;
    public byte[] centralDirectoryData;

    @Override
    public ZipShort getHeaderId() {
        return HEADER;
    }

    @Override
    public ZipShort getLocalFileDataLength() {
        return new ZipShort(localFileData == null ? 0 : localFileData.length);
    }

    @Override
    public byte[] getCentralDirectoryData() {
        // Falls back to the local file data when no central directory data has been set.
        return centralDirectoryData == null ? ByteUtils.copy(localFileData) : ByteUtils.copy(centralDirectoryData);
    }

    @Override
    public byte[] getLocalFileDataData() {
        return ByteUtils.copy(localFileData);
    }

    @Override
    public ZipShort getCentralDirectoryLength() {
        return centralDirectoryData == null ? getLocalFileDataLength() : new ZipShort(centralDirectoryData.length);
    }

    @Override
    public void parseFromCentralDirectoryData(final byte[] cache, final int off, final int len) {
        // Parsing central data also fills local data when it is still null, so for len 5 on a
        // fresh instance both arrays hold the same 5 bytes and both length getters return 5; a
        // later local parse replaces only the local copy.
        centralDirectoryData = new byte[len];
        System.arraycopy(cache, off, centralDirectoryData, 0, len);
        if (localFileData == null) {
            parseFromLocalFileData(cache, off, len);
        }
    }

    @Override
    public void parseFromLocalFileData(final byte[] cache, final int off, final int len) {
        localFileData = new byte[len];
        System.arraycopy(cache, off, localFileData, 0, len);
    }
}
