/*
 * A BaseWorker step that reads url, md5 and dest from input, downloads through the injected
 * OkHttpFetcher and passes its progress on through setProgress. It answers code 2 on a missing
 * argument or a failed fetch, and CODE_SUCCESS with dest repeated in its output.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * Downloads a package (or a diff) to a file, checking its md5.
 */
public class ResDownloadStep extends BaseWorker {

    public static final String KEY_URL = "url";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_SIZE = "size";
    public static final String KEY_DEST = "dest";

    private final OkHttpFetcher mFetcher;

    public ResDownloadStep(Context context, OkHttpFetcher fetcher) {
        super(context);
        mFetcher = fetcher;
    }

    /**
     * @param size the expected size, 0 when unknown
     */
    public static Bundle createArgs(String url, String md5, long size, String dest) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putString(KEY_MD5, md5);
        args.putLong(KEY_SIZE, size);
        args.putString(KEY_DEST, dest);
        return args;
    }

    @Override
    public WorkResult doWork() {
        String url = input == null ? null : input.getString(KEY_URL);
        String dest = input == null ? null : input.getString(KEY_DEST);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dest)) {
            return new WorkResult(2, null);
        }
        // input cannot be null here, since a null input leaves url empty and returns above. A null
        // or empty md5 makes fetch skip the hash check.
        if (!mFetcher.fetch(url, new File(dest), input.getString(KEY_MD5), this::setProgress)) {
            return new WorkResult(2, null);
        }
        Bundle output = new Bundle();
        output.putString(KEY_DEST, dest);
        return new WorkResult(WorkResult.CODE_SUCCESS, output);
    }
}
