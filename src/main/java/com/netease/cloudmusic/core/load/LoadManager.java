/*
 * Process-wide entry point for loading work: initialize must run before getInstance, which
 * otherwise throws IllegalStateException, and it builds one TaskExecutor that it shares with a
 * LoadProcessor. load and beginWith wrap works in a LoadTask bound to this manager; load executes
 * the task at once, while beginWith returns it unstarted. Progress and completion arrive as
 * broadcasts carrying the three ACTION_ strings, which registerReceiver subscribes to and
 * parseReceivedIntent turns into LoadEvent objects.
 */
package com.netease.cloudmusic.core.load;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.netease.cloudmusic.core.webcache.LoadProcessor;
import com.netease.cloudmusic.core.webcache.LoadTask;
import com.netease.cloudmusic.core.webcache.TaskExecutor;
import com.netease.cloudmusic.core.webcache.LoadWork;
import com.netease.cloudmusic.mini.common.INoProguard;

import java.util.Collections;
import java.util.List;

public class LoadManager implements INoProguard {

    /**
     * Guards both the read in getInstance and the write in initialize, so threads see a consistent
     * sLoadManager.
     */
    private static final Object sLock = new Object();

    private static LoadManager sLoadManager;

    public static final String ACTION_WORK_FINISHED = "com.netease.cloudmusic.load.WORK_FINISHED";
    public static final String ACTION_CHAIN_FINISHED = "com.netease.cloudmusic.load.CHAIN_FINISHED";
    public static final String ACTION_PROGRESS_CHANGED = "com.netease.cloudmusic.load.PROGRESS_CHANGED";

    public static final String EXTRA_TRANSACTION = "transaction";
    public static final String EXTRA_OUTPUT = "output";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_MAX = "max";

    private LoadProcessor mProcessor;

    private TaskExecutor mExecutor;

    private LoadManager(Context context, LoadConfig config) {
        mExecutor = new TaskExecutor();
        // Passes the application context so the processor does not keep hold of an Activity or
        // other short-lived context given to initialize.
        mProcessor = new LoadProcessor(context.getApplicationContext(), config, mExecutor);
    }

    public static LoadManager getInstance() {
        synchronized (sLock) {
            if (sLoadManager != null) {
                return sLoadManager;
            } else {
                throw new IllegalStateException("LoadManager is not initialized.");
            }
        }
    }

    public static void initialize(Context context, LoadConfig config) {
        synchronized (sLock) {
            // A second call is only logged and still replaces the instance, so managers already
            // fetched through getInstance keep their own processor and executor.
            if (sLoadManager != null) {
                Log.e("LoadManager", "LoadManager is already initialized.");
            }
            sLoadManager = new LoadManager(context, config);
        }
    }

    /**
     * 解析收到的广播
     * @param intent 收到的广播
     * @return {@link LoadEvent}
     */
    public static LoadEvent parseReceivedIntent(Intent intent) {
        String action = intent.getAction();

        int type;

        if (ACTION_WORK_FINISHED.equals(action)) {
            type = LoadEvent.TYPE_WORK_FINISHED;
        } else if (ACTION_CHAIN_FINISHED.equals(action)) {
            type = LoadEvent.TYPE_CHAIN_FINISHED;
        } else if (ACTION_PROGRESS_CHANGED.equals(action)) {
            type = LoadEvent.TYPE_PROGRESS_CHANGED;
        } else {
            type = LoadEvent.TYPE_UNKNOWN;
        }

        LoadEvent.Builder eventBuilder = new LoadEvent.Builder()
                .setType(type)
                .setTransaction(intent.getBundleExtra(EXTRA_TRANSACTION));

        // Progress broadcasts read progress and max, both defaulting to 0; every other action,
        // including unrecognised ones mapped to TYPE_UNKNOWN, reads state and output instead.
        if (type == LoadEvent.TYPE_PROGRESS_CHANGED) {
            eventBuilder
                    .setProgress(intent.getLongExtra(EXTRA_PROGRESS, 0))
                    .setMax(intent.getLongExtra(EXTRA_MAX, 0));
        } else {
            eventBuilder
                    .setState(intent.getIntExtra(EXTRA_STATE, LoadWork.STATUS_FAILED))
                    .setOutput(intent.getBundleExtra(EXTRA_OUTPUT));
        }

        return eventBuilder.build();
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // One filter covers all three actions, so a single receiver gets every event type and must
        // branch on LoadEvent.type.
        IntentFilter filter = new IntentFilter(ACTION_WORK_FINISHED);
        filter.addAction(ACTION_CHAIN_FINISHED);
        filter.addAction(ACTION_PROGRESS_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Wraps the one work in an immutable single-element list and only builds the task; unlike
     * load, nothing here calls execute.
     */
    public LoadTask beginWith(String uniqueWorkName, LoadWork work) {
        return beginWith(uniqueWorkName, Collections.singletonList(work));
    }

    public TaskExecutor getExecutor() {
        return mExecutor;
    }

    public LoadProcessor getProcessor() {
        return mProcessor;
    }

    public void load(String uniqueWorkName, LoadWork work) {
        load(uniqueWorkName, Collections.singletonList(work));
    }

    public LoadTask beginWith(String uniqueWorkName, List<LoadWork> work) {
        return new LoadTask(this, uniqueWorkName, work, null);
    }

    public void load(String uniqueWorkName, List<LoadWork> works) {
        new LoadTask(this, uniqueWorkName, works, null).execute();
    }
}
