package com.netease.cloudmusic.core.webcache;

/** An entry of an archive, as ZipLimitException names it. */
public interface ArchiveEntry {
    String getName();
}
