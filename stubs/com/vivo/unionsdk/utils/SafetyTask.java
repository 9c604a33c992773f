/*
 * Stand-in for the vendor union SDK's task base (com.vivo.unionsdk.utils), which no registry
 * serves: a task whose failure is logged instead of ending the app.
 */
package com.vivo.unionsdk.utils;

public abstract class SafetyTask implements Runnable {
    public abstract void doTask();

    @Override
    public void run() {
        try {
            doTask();
        } catch (Throwable e) {
            LOG.e("SafetyTask", "task failed: " + e);
        }
    }
}
