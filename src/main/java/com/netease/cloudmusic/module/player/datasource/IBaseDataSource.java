/*
 * Contract for a seekable, cloneable byte source that is read in length-bounded calls; the
 * negative int constants name read and seek statuses.
 */
package com.netease.cloudmusic.module.player.datasource;

import java.io.IOException;

public interface IBaseDataSource extends Cloneable {

    int READ_FAIL = -1;
    int READ_COMPLETE = -2;
    int READ_ING = -3;
    int READ_NONE = -4;
    int READ_ABORT = -5;

    int SEEK_FAIL = -1;
    int ERROR_NO_ERROR = SEEK_FAIL;

    long read(byte[] buffer, long len);

    long seek(long offset, int whence);

    void close();

    void abortRead();

    long getBufferedPosition();

    String getUri();

    void setUri(String uri);

    IBaseDataSource clone();

    default String getSourceId() {
        return "";
    }


    default Object getId() {
        return getSourceId();
    }

    long getSize();

    boolean canFastSeek();

    /**
     * The default ignores offset and reads from wherever the source currently is, so positional
     * reads need an override.
     */
    default long readAt(long offset, byte[] buffer, long len) throws IOException {
        return read(buffer, len);
    }

    int getError();
}
