/*
 * Subclasses supply doInBackground and the callbacks, and an executor calls run() on a worker
 * thread. All callbacks are posted to one main-thread Handler: onSuccess or onFailure first, then
 * onDone.
 */
package com.netease.ntunisdk.piclib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * A unit of background work: run() does doInBackground on the calling (worker) thread, then hands
 * the result or the error, and at last onDone, to the main thread. A task cancelled before it runs
 * does nothing.
 */
public abstract class PriorityTask<T> implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected volatile boolean cancelled;

    public abstract T doInBackground() throws Throwable;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable throwable);

    /** Asks the task to stop: one not yet run is skipped. */
    public abstract void onCancel();

    protected void onDone() {
    }

    @Override
    public final void run() {
        // The flag is checked only here, before the work starts; setting it later does not stop
        // doInBackground or the callbacks already posted.
        if (cancelled) {
            return;
        }
        try {
            T result = doInBackground();
            MAIN.post(() -> onSuccess(result));
        } catch (Throwable t) {
            MAIN.post(() -> onFailure(t));
        }
        // Posted after the success or failure post on the same Handler, so onDone runs after that
        // callback.
        MAIN.post(this::onDone);
    }
}
