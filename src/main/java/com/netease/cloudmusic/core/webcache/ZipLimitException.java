/*
 * A ZipException carrying fixed messages for archives over the entry-count or size limit, plus a
 * per-entry size message built from the entry's name.
 */
package com.netease.cloudmusic.core.webcache;

import org.apache.commons.compress.archivers.ArchiveEntry;

import java.util.zip.ZipException;

/**
 * Signals that an self-defined zip exceed limit exception has occurred.
 */
public class ZipLimitException extends ZipException {

    public static final long serialVersionUID = 20110809L;

    public static final String MSG_ENTRY_LIMIT = "archive contains more than 65535 entries.";

    public static final String MSG_SIZE_LIMIT = "archive's size exceeds the limit of 4GByte.";

    public ZipLimitException(String s) {
        super(s);
    }

    /**
     * Example: an entry named a.txt gives "a.txt's size exceeds the limit of 4GByte."
     */
    public static String getSizeLimitMessage(ArchiveEntry entry){
        return entry.getName() + "'s size exceeds the limit of 4GByte.";
    }
}
