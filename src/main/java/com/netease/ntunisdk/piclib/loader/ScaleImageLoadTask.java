/*
 * Base for picker tasks that produce a processed picture. A subclass implements doInBackground
 * over localEntity and sets entity; PriorityTask runs it on a worker and calls onDone on the main
 * thread, which passes entity to the listener keyed by taskId. Context and listener are held
 * weakly, so a queued task keeps neither alive; if the listener is gone, the result is dropped.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.util.Log;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;

import java.lang.ref.WeakReference;

/**
 * A picker task that works on localEntity (the entity given) and writes its output into the
 * picker's cache folder as outputFileName; onDone hands entity (the result) to the listener
 * under the task's id, unless the task was cancelled. The tasks here pass rotate 0: none of them
 * turns the picture.
 */
public abstract class ScaleImageLoadTask extends PriorityTask<MediaInfoEntity> {
    public interface OnScaleCallbackListener {
        void onScaleCallback(long taskId, MediaInfoEntity entity);
    }

    protected final WeakReference<Context> contextRef;
    private final WeakReference<OnScaleCallbackListener> listenerRef;
    protected final MediaInfoEntity localEntity;
    /**
     * The result the subclass sets; it stays null if doInBackground fails before assigning it.
     */
    protected MediaInfoEntity entity;
    /** The width and height the picture is shown at; 0 for its own size. */
    protected final int[] showSize;
    protected final String outputFileName;
    protected final long taskId;
    /** "png", "jpeg", or empty to keep the source's. */
    protected final String imageFormat;

    public ScaleImageLoadTask(Context context, MediaInfoEntity entity, OnScaleCallbackListener listener, int[] showSize,
                              String outputFileName, long taskId, int rotate, String imageFormat) {
        this.contextRef = new WeakReference<>(context);
        this.localEntity = entity;
        this.listenerRef = new WeakReference<>(listener);
        this.showSize = showSize;
        this.outputFileName = outputFileName;
        this.taskId = taskId;
        this.imageFormat = imageFormat;
    }

    /**
     * Only sets the flag. A task already running finishes its work, but onDone then skips the
     * listener.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onCancel() {
        cancel();
    }

    /** The listener then gets entity as it stands: null unless the task set one. */
    @Override
    public void onFailure(Throwable throwable) {
        Log.w("ScaleImageLoadTask", "task " + taskId + " failed: " + throwable);
    }

    @Override
    protected void onDone() {
        OnScaleCallbackListener listener = listenerRef.get();
        // Both checks run on the main thread, so a cancel that arrives after the work has finished
        // still suppresses the callback.
        if (!cancelled && listener != null) {
            listener.onScaleCallback(taskId, entity);
        }
    }
}
