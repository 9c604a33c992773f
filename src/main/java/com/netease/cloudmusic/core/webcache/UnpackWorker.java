/*
 * Runs one unpack job read from the worker's input Bundle: doWork checks the method, path and dest
 * and hands off to unzip or ungzip. unzip extracts each zip entry beneath the dest directory,
 * rejecting entries that would escape it, and ungzip decompresses one gzip stream into the dest
 * file. Both put dest in the result Bundle on success and, when the delete flag is set, remove the
 * source file whether or not unpacking succeeded.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.mini.common.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a .zip into a directory or a .gzip into a single file, as described by the Bundle from
 * createArgs. Missing input, an unknown method, an empty path or dest, an entry outside dest or an
 * I/O failure all return code 2.
 */
public class UnpackWorker extends BaseWorker {

    public static final String TAG = "load.UnpackWorker";

    /**
     * unzip
     */
    public static final int METHOD_UNZIP = 0;
    /**
     * ungzip
     */
    public static final int METHOD_UNGZIP = 1;
    /**
     * The method to unpack.
     */
    public static final String KEY_METHOD = "method";
    /**
     * Where the path of the .zip file or .gzip file.
     */
    public static final String KEY_PATH = "path";
    /**
     * Where the file will be unpacked to.
     */
    public static final String KEY_DEST = "dest";
    /**
     * If we need to delete the zip.
     */
    public static final String KEY_DELETE = "delete";

    public UnpackWorker(final Context context) {
        super(context);
    }

    /**
     * Same as the four-argument form with delete turned off.
     */
    public static Bundle createArgs(final int method, final String zip, final String dest) {
        return createArgs(method, zip, dest, false);
    }

    /**
     * Builds the Bundle doWork reads; method should be METHOD_UNZIP or METHOD_UNGZIP, zip is the
     * source archive, and dest is a directory for unzip or a target file for ungzip.
     */
    public static Bundle createArgs(final int method, final String zip, final String dest, final boolean remove) {
        final Bundle args = new Bundle();
        args.putInt(KEY_METHOD, method);
        args.putString(KEY_PATH, zip);
        args.putString(KEY_DEST, dest);
        args.putBoolean(KEY_DELETE, remove);
        return args;
    }

    public static String getDestination(final Bundle args) {
        return args.getString(KEY_DEST);
    }

    @Override
    public WorkResult doWork() {
        // Without an input Bundle there is nothing to read, so the job fails with code 2 at once.
        if (input == null) {
            Log.e(TAG, "Input is null.");
            return new WorkResult(2, null);
        }

        // A missing method key falls back to unzip, and a missing delete key reads as false.
        final int method = input.getInt(KEY_METHOD, METHOD_UNZIP);
        final String path = input.getString(KEY_PATH);
        final String dest = input.getString(KEY_DEST);
        final boolean remove = input.getBoolean(KEY_DELETE);

        if (method != METHOD_UNZIP && method != METHOD_UNGZIP) {
            Log.e(TAG, String.format("Unpack method not support, method: %d", method));
            return new WorkResult(2, null);
        }
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(dest)) {
            Log.e(TAG, String.format("Unpack params absent, path: %s, destiny: %s",
                    path, dest));
            return new WorkResult(2, null);
        }

        if (method == METHOD_UNZIP) {
            return unzip(path, dest, remove);
        } else {
            return ungzip(path, dest, remove);
        }
    }

    public final WorkResult unzip(String zip, String dest, boolean remove) {
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zip));
            // dest is created before its canonical path is taken, so the path is resolved from an
            // existing directory and compares against the canonical paths of the entries below it.
            new File(dest).mkdirs();
            final String destPath = new File(dest).getCanonicalPath();

            ZipEntry zipEntry;
            // One buffer is reused for every entry.
            final byte[] buf = new byte[8192];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                final String name = zipEntry.getName();
                final File file = new File(dest, name);
                // Fails at the first entry whose name contains "../" or whose canonical path falls
                // outside dest. Entries already written stay on disk.
                if (name.contains("../") || !isInside(destPath, file)) {
                    return new WorkResult(2, null);
                }
                final boolean isDirectory = zipEntry.isDirectory();

                // For a file entry only its parent directory is created here; the file itself is
                // opened below.
                final File checkFile = isDirectory ? file : file.getParentFile();
                if (!checkFile.exists() && !checkFile.mkdirs()) {
                    Log.e(TAG, String.format("Directory %s not exist and make failed.",
                            checkFile.getAbsolutePath()));
                    return new WorkResult(2, null);
                }
                if (isDirectory) {
                    // Directory entries carry no data, so the stream moves straight on to the next
                    // entry.
                    zipInputStream.closeEntry();
                    continue;
                }

                fileOutputStream = new FileOutputStream(file);
                int count;
                // read on a ZipInputStream returns -1 at the end of the current entry, so each
                // pass of this loop copies exactly one entry.
                while ((count = zipInputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, count);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }

            final Bundle output = new Bundle();
            output.putString(KEY_DEST, dest);
            // The result Bundle holds dest under KEY_DEST, which getDestination reads back.
            return new WorkResult(WorkResult.CODE_SUCCESS, output);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Unzip failed because it throw an exception.", e);
            return new WorkResult(2, null);
        } finally {
            IoUtils.closeSilently(zipInputStream);
            IoUtils.closeSilently(fileOutputStream);
            if (remove) {
                new File(zip).delete();
            }
        }
    }

    /**
     * Accepts a file whose canonical path equals basePath or starts with basePath plus a
     * separator; with base /data/a, /data/a/x passes while /data/ab/x fails, which a bare prefix
     * check would let through.
     */
    private static boolean isInside(final String basePath, final File file) throws IOException {
        final String path = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    public final WorkResult ungzip(String src, String dest, boolean remove) {
        GZIPInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new GZIPInputStream(new FileInputStream(src));
            // For ungzip dest names the output file, so only its parent directories are created.
            new File(dest).getParentFile().mkdirs();
            outputStream = new FileOutputStream(dest);
            byte[] bytes = new byte[8192];
            int count;
            while ((count = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, count);
            }

            final Bundle output = new Bundle();
            output.putString(KEY_DEST, dest);
            return new WorkResult(WorkResult.CODE_SUCCESS, output);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "UnGzip failed because it throw an exception.", e);
            return new WorkResult(2, null);
        } finally {
            IoUtils.closeSilently(inputStream);
            IoUtils.closeSilently(outputStream);
            if (remove) {
                new File(src).delete();
            }
        }
    }
}
