/*
 * A load step that reads its directory and kept file from input, as built by createArgs, and has
 * FileStorage.deleteDir do the work.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.cloudmusic.core.webcache.res.cache.FileStorage;

/**
 * Deletes a directory's contents, keeping one file (the new tar) when given.
 */
public class DeleteStep extends BaseWorker {

    public static final String KEY_DIR = "dir";
    public static final String KEY_RETAIN = "retain";

    public DeleteStep(Context context) {
        super(context);
    }

    public static Bundle createArgs(String dir, String retainFile) {
        Bundle args = new Bundle();
        args.putString(KEY_DIR, dir);
        args.putString(KEY_RETAIN, retainFile);
        return args;
    }

    @Override
    public WorkResult doWork() {
        String dir = input == null ? null : input.getString(KEY_DIR);
        // A null input or empty dir fails with code 2 without touching the disk.
        if (TextUtils.isEmpty(dir)) {
            return new WorkResult(2, null);
        }
        // The retain name may be null, in which case nothing is named to keep.
        boolean deleted = FileStorage.deleteDir(dir, input.getString(KEY_RETAIN));
        return new WorkResult(deleted ? WorkResult.CODE_SUCCESS : 2, null);
    }
}
