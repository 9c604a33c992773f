/*
 * A BaseWorker step that unpacks the archive at path into dest, reading gzip or plain tar as the
 * first two bytes decide and writing each entry as it is reached. It answers code 2 on a missing
 * argument, an entry resolving elsewhere or an IOException, and otherwise CODE_SUCCESS with dest
 * in its output. Entries written before a failure stay on disk.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a tar (gzip'd or plain) into a directory; an entry that would land outside it fails the
 * step.
 */
public class UntarStep extends BaseWorker {

    public static final String TAG = "load.UntarStep";
    public static final String KEY_PATH = "path";
    public static final String KEY_DEST = "dest";

    public UntarStep(Context context) {
        super(context);
    }

    public static Bundle createArgs(String tar, String dest) {
        Bundle args = new Bundle();
        args.putString(KEY_PATH, tar);
        args.putString(KEY_DEST, dest);
        return args;
    }

    @Override
    public WorkResult doWork() {
        String path = input == null ? null : input.getString(KEY_PATH);
        String dest = input == null ? null : input.getString(KEY_DEST);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(dest)) {
            return new WorkResult(2, null);
        }
        try (InputStream in = open(path); TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            File base = new File(dest);
            base.mkdirs();
            // The trailing separator makes the prefix test exact: with base /data/res, an entry
            // resolving to /data/res2/a would pass a bare startsWith but fails against /data/res/.
            String basePath = base.getCanonicalPath() + File.separator;
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                File file = new File(base, entry.getName());
                // getCanonicalPath removes . and .. segments and follows links already on disk, so
                // an entry named ../x resolves above base and fails the step.
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    Log.e(TAG, "Entry outside the destination: " + entry.getName());
                    return new WorkResult(2, null);
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies only the current entry, as the tar stream reports end of data at that
                    // entry's last byte.
                    tar.transferTo(out);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Untar failed: " + path, e);
            return new WorkResult(2, null);
        }
        Bundle output = new Bundle();
        output.putString(KEY_DEST, dest);
        return new WorkResult(WorkResult.CODE_SUCCESS, output);
    }

    private static InputStream open(String path) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        // mark(2) lets reset undo the two-byte peek, so the chosen reader starts at byte zero. A
        // file shorter than two bytes reads -1 and is taken as plain tar.
        in.mark(2);
        boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
        in.reset();
        return gzip ? new GZIPInputStream(in) : in;
    }
}
