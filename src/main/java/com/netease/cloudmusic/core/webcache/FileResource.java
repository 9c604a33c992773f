/*
 * Backs scatter/gather data with a file on disk: writeOut appends to an output stream opened on
 * the file at construction, which replaces any earlier content, closeForWriting closes that
 * stream, and getInputStream opens a fresh reader on the file each call. close ends writing first
 * and then deletes the file.
 */
package com.netease.cloudmusic.core.webcache;

import org.apache.commons.compress.parallel.ScatterGatherBackingStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileResource implements ScatterGatherBackingStore {

    public final File file;

    public final FileOutputStream fileStream;

    /**
     * Set once the output stream is closed, so repeated closeForWriting or close calls do not
     * close it again.
     */
    public boolean closed;

    public FileResource(File file) throws FileNotFoundException {
        this.file = file;
        fileStream = new FileOutputStream(file);
    }

    @Override
    public void close() throws IOException {
        closeForWriting();
        file.delete();
    }

    @Override
    public void closeForWriting() throws IOException {
        if (!closed) {
            fileStream.close();
            closed = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public void writeOut(byte[] bytes, int offset, int len) throws IOException {
        fileStream.write(bytes, offset, len);
    }
}
