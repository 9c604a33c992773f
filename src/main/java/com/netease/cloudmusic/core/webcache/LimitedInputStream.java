/*
 * Exposes at most remaining bytes of source, counting down as bytes are read. close is empty, so
 * the wrapped stream stays open and its owner must close it.
 */
package com.netease.cloudmusic.core.webcache;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

    public final InputStream source;
    public long remaining;

    public LimitedInputStream(InputStream source, long length) {
        this.source = source;
        this.remaining = length;
    }

    @Override
    public int read() throws IOException {
        if (remaining > 0) {
            --remaining;
            return source.read();
        }

        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining == 0) {
            return -1;
        }

        // Clamps the request to what is left: with 10 bytes remaining, a 4096-byte read asks
        // source for only 10.
        if (length > remaining) {
            length = (int) remaining;
        }

        int read = source.read(buffer, offset, length);
        if (read >= 0) {
            remaining -= read;
        }

        return read;
    }

    @Override
    public void close() {
    }
}
