package com.netease.cloudmusic.core.webcache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** Somewhere to write data to and read it back from. */
public interface Resource extends Closeable {
    void closeOutput() throws IOException;

    InputStream openStream() throws IOException;

    void write(byte[] bytes, int offset, int len) throws IOException;
}
