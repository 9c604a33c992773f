/*
 * Base for one step of a load chain. LoadWork's constructor sets input, and LoadProcessor sets
 * progressListener and then calls doWork on its executor, treating a null result or thrown error
 * as failure.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.os.Bundle;

/**
 * The work of one load step; doWork runs on the load executor and answers a WorkResult whose code
 * is 1 for success.
 */
public abstract class BaseWorker {

    protected final Context context;

    /** The args the item was built with. */
    protected Bundle input;

    ProgressListener progressListener;

    public BaseWorker(Context context) {
        this.context = context;
    }

    public abstract WorkResult doWork();

    /** Reports progress; the processor sends it as a progress broadcast. */
    protected void setProgress(long progress, long max) {
        // Without a listener, progress is dropped.
        if (progressListener != null) {
            progressListener.onProgress(progress, max);
        }
    }

    interface ProgressListener {
        void onProgress(long progress, long max);
    }
}
