/*
 * Wraps another input stream and keeps a running total of the bytes actually returned by its reads
 * in the public count field.
 */
package com.netease.cloudmusic.core.webcache;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {

    public long count;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    /**
     * Adds a read result to count; -1, the end-of-stream marker, is ignored so reaching the end
     * never lowers the total.
     */
    public final void addCount(long value) {
        if (value != -1) {
            count += value;
        }
    }

    /**
     * Returns the number of bytes being counted.
     *
     * @return Number of bytes counted.
     */
    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int value = in.read();
        if (value >= 0) {
            addCount(1);
        }
        return value;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Routes through the three-argument read so the bytes of this call are counted there and
        // only there.
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int value = in.read(buf, off, len);
        if (value >= 0) {
            addCount(value);
        }
        return value;
    }
}
