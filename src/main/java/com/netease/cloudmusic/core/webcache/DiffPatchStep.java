/*
 * A load step that reads the old tar, patch and destination paths from input, as built by
 * createArgs, and runs BsdiffPatcher. On success, output carries the path applyPatch returned,
 * under KEY_DEST.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.cloudmusic.utils.BsdiffPatcher;

import java.io.File;

/**
 * Applies a downloaded bsdiff patch to the installed version's tar, giving the new tar; the patch
 * file is deleted afterwards.
 */
public class DiffPatchStep extends BaseWorker {

    public static final String KEY_OLD = "old";
    public static final String KEY_PATCH = "patch";
    public static final String KEY_DEST = "dest";

    public DiffPatchStep(Context context) {
        super(context);
    }

    public static Bundle createArgs(String oldFile, String patch, String dest) {
        Bundle args = new Bundle();
        args.putString(KEY_OLD, oldFile);
        args.putString(KEY_PATCH, patch);
        args.putString(KEY_DEST, dest);
        return args;
    }

    @Override
    public WorkResult doWork() {
        String oldFile = input == null ? null : input.getString(KEY_OLD);
        String patch = input == null ? null : input.getString(KEY_PATCH);
        String dest = input == null ? null : input.getString(KEY_DEST);
        // Any missing path fails with code 2 before anything on disk changes.
        if (TextUtils.isEmpty(oldFile) || TextUtils.isEmpty(patch) || TextUtils.isEmpty(dest)) {
            return new WorkResult(2, null);
        }
        // Creates the destination's parent directories so the patcher can write the file.
        new File(dest).getParentFile().mkdirs();
        String result = new BsdiffPatcher().applyPatch(oldFile, patch, dest);
        // The patch is deleted whether or not applying worked, so a failed patch can't be retried
        // from this file.
        new File(patch).delete();
        // A null result from applyPatch counts as failure.
        if (result == null) {
            return new WorkResult(2, null);
        }
        Bundle output = new Bundle();
        output.putString(KEY_DEST, result);
        return new WorkResult(WorkResult.CODE_SUCCESS, output);
    }
}
