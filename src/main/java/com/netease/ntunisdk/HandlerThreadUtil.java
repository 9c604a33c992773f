/*
 * Lazily starts one shared worker HandlerThread and hands it out. It is synchronized, so
 * concurrent first callers get the same thread, and a thread that has died is replaced by a newly
 * started one.
 */
package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * One started background thread with a looper, shared by whoever needs to run work off the main
 * thread.
 */
public class HandlerThreadUtil {
    private static HandlerThread sWorker;

    public static synchronized HandlerThread getWorkerThread() {
        if (sWorker == null || !sWorker.isAlive()) {
            sWorker = new HandlerThread("ntunisdk-worker");
            sWorker.start();
        }
        return sWorker;
    }
}
