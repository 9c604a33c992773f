package com.netease.cloudmusic.core.webcache;

/** A size or signature value of archive data. */
public final class DataSize {
    public final long value;

    public DataSize(long value) {
        this.value = value;
    }
}
