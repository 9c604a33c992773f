/*
 * Runs load chains as a dependency graph. Items enter the maps through the getters, and dispatch
 * starts every enqueued one on the config's executor. Each result is posted back to the
 * TaskExecutor into onFinished, which broadcasts the outcome and enqueues blocked dependents whose
 * dependencies have all succeeded. When nothing follows or the item failed, onFinished instead
 * broadcasts the chain's end and forget drops the chain. onFinished always calls dispatch again,
 * so newly enqueued items start.
 */
package com.netease.cloudmusic.core.webcache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.netease.cloudmusic.core.load.LoadConfig;
import com.netease.cloudmusic.core.load.LoadManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the registered items and their dependencies, runs the ready ones on the config's executor
 * and tells the outcome by broadcast. Its maps are only touched on the TaskExecutor's thread.
 */
public class LoadProcessor {

    private static final String TAG = "LoadProcessor";

    private final Context mContext;
    private final LoadConfig mConfig;
    private final TaskExecutor mTaskExecutor;

    /** item name -> item */
    private final HashMap<String, LoadWork> mTasks = new HashMap<>();
    /** root item name -> the name of its chain */
    private final HashMap<String, String> mBindings = new HashMap<>();
    /** item name -> the items it waits on */
    private final HashMap<String, HashSet<String>> mItemDependencies = new HashMap<>();
    /** item name -> the items that wait on it */
    private final HashMap<String, HashSet<String>> mDependencyNames = new HashMap<>();

    public LoadProcessor(Context context, LoadConfig config, TaskExecutor executor) {
        mContext = context;
        mConfig = config;
        mTaskExecutor = executor;
    }

    /**
     * The getters hand out the live maps, so callers filling them must also do so on the
     * TaskExecutor's thread.
     */
    public HashMap<String, LoadWork> getTasks() {
        return mTasks;
    }

    public HashMap<String, String> getBindings() {
        return mBindings;
    }

    public HashMap<String, HashSet<String>> getItemDependencies() {
        return mItemDependencies;
    }

    public HashMap<String, HashSet<String>> getDependencyNames() {
        return mDependencyNames;
    }

    /**
     * Starts every enqueued item. Call on the TaskExecutor's thread.
     */
    public void dispatch() {
        // Iterates over a copy, so the loop is not disturbed if the map changes meanwhile.
        for (final LoadWork item : new ArrayList<>(mTasks.values())) {
            if (item.getStatus() != LoadWork.STATUS_ENQUEUED) {
                continue;
            }
            // Marked running before being handed off, so a later dispatch won't start it twice.
            item.setStatus(LoadWork.STATUS_RUNNING);
            // The worker's progress goes out as a broadcast from whichever thread calls
            // setProgress.
            item.worker.progressListener = (progress, max) -> {
                Intent intent = intent(LoadManager.ACTION_PROGRESS_CHANGED, item);
                intent.putExtra(LoadManager.EXTRA_PROGRESS, progress);
                intent.putExtra(LoadManager.EXTRA_MAX, max);
                mContext.sendBroadcast(intent);
            };
            mConfig.getExecutor().execute(() -> {
                WorkResult result;
                try {
                    result = item.worker.doWork();
                } catch (Throwable t) {
                    Log.e(TAG, "Work failed: " + item.getName(), t);
                    result = null;
                }
                final WorkResult done = result;
                // Posted back so the maps stay on the TaskExecutor's thread.
                mTaskExecutor.execute(() -> onFinished(item, done));
            });
        }
    }

    private void onFinished(LoadWork item, WorkResult result) {
        // Only a result with code 1 (CODE_SUCCESS) counts as success.
        final boolean ok = result != null && result.code == WorkResult.CODE_SUCCESS;
        final int state = ok ? LoadWork.STATUS_SUCCEEDED : LoadWork.STATUS_FAILED;
        final Bundle output = result == null ? null : result.output;
        item.setStatus(state);
        send(LoadManager.ACTION_WORK_FINISHED, item, state, output);

        final HashSet<String> waiting = mDependencyNames.get(item.getName());
        // If B waits on A and A succeeds, B is blocked and ready(B) finds A succeeded, so B is
        // enqueued. When B succeeds with nothing waiting on it, the chain ends and forget(B,
        // false) also drops A.
        if (ok && waiting != null && !waiting.isEmpty()) {
            for (String name : waiting) {
                LoadWork next = mTasks.get(name);
                if (next != null && next.getStatus() == LoadWork.STATUS_BLOCKED && ready(name)) {
                    next.setStatus(LoadWork.STATUS_ENQUEUED);
                }
            }
        } else {
            // A failure, or a success with nothing waiting, ends the chain, and the item that
            // ended it supplies the state and output. After a failure, its dependents are dropped
            // without a broadcast of their own.
            send(LoadManager.ACTION_CHAIN_FINISHED, item, state, output);
            forget(item.getName(), !ok);
        }
        dispatch();
    }

    /** A dependency no longer held has succeeded and was forgotten with its chain. */
    private boolean ready(String name) {
        // Returns true when there is no entry for the name; any held dependency not yet succeeded
        // makes it false.
        final HashSet<String> deps = mItemDependencies.get(name);
        if (deps != null) {
            for (String dep : deps) {
                LoadWork parent = mTasks.get(dep);
                if (parent != null && parent.getStatus() != LoadWork.STATUS_SUCCEEDED) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Drops a finished chain: the item, what it waited on and, after a failure, what waits on it. */
    private void forget(String name, boolean withDependents) {
        // Walks the graph breadth-first, and seen keeps diamonds and cycles from looping. If D
        // waits on B and C, and both wait on A, forget(D, false) visits D, B, C and A and removes
        // all four.
        final Set<String> seen = new HashSet<>();
        final ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(name);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (!seen.add(current)) {
                continue;
            }
            HashSet<String> up = mItemDependencies.get(current);
            if (up != null) {
                queue.addAll(up);
            }
            HashSet<String> down = mDependencyNames.get(current);
            if (withDependents && down != null) {
                queue.addAll(down);
            }
        }
        // Every visited name leaves all four maps, mBindings included.
        for (String key : seen) {
            mTasks.remove(key);
            mBindings.remove(key);
            mItemDependencies.remove(key);
            mDependencyNames.remove(key);
        }
    }

    private Intent intent(String action, LoadWork item) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcasts inside this app.
        intent.setPackage(mContext.getPackageName());
        // Every broadcast carries the item's bundle, which lets receivers tell which transaction
        // it concerns.
        intent.putExtra(LoadManager.EXTRA_TRANSACTION, item.bundle);
        return intent;
    }

    private void send(String action, LoadWork item, int state, Bundle output) {
        Intent intent = intent(action, item);
        intent.putExtra(LoadManager.EXTRA_STATE, state);
        // The output extra is added only when a step returned one.
        if (output != null) {
            intent.putExtra(LoadManager.EXTRA_OUTPUT, output);
        }
        mContext.sendBroadcast(intent);
    }
}
