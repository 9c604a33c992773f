/*
 * A lazily created, process-wide HandlerThread. The first getInstance call builds it and starts
 * it, and later calls return that same running thread.
 */
package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * The one started background thread with a looper that the plug-ins post their slow work to.
 */
public final class BackgroundThread extends HandlerThread {
    private static BackgroundThread instance;

    private BackgroundThread() {
        super("ntunisdk-background");
    }

    /**
     * Synchronized, so two first callers cannot each create and start a thread. Starting it before
     * returning lets callers take its looper right away.
     */
    public static synchronized BackgroundThread getInstance() {
        if (instance == null) {
            instance = new BackgroundThread();
            instance.start();
        }
        return instance;
    }
}
