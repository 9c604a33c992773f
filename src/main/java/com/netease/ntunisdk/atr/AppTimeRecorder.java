/*
 * Records how long the process has been running into a small ring of slots in shared preferences,
 * so later launches can read recent run lengths. The single instance builds a RecordHandler on the
 * BackgroundThread looper. Each message it handles writes the time elapsed since the handler was
 * built into the current slot and reposts itself, with the delay and repeat count taken in turn
 * from REGULATIONS. CNT holds how many slots are filled, PTR the slot of the current run, and
 * RECORD_n each slot's value in milliseconds; getRecords reads them back newest first, leaving out
 * the current run.
 */
package com.netease.ntunisdk.atr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.netease.ntunisdk.BackgroundThread;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Vector;

public class AppTimeRecorder {

    private static final String PREFS_NAME = "AppTimeRecorder_v2";
    /**
     * Ring size: the current run plus up to 10 earlier ones, in slots RECORD_0 through RECORD_10.
     */
    private static final int MAX_RECORDS = 11;
    private final SharedPreferences preferences;
    public final Handler handler;

    private AppTimeRecorder(Context context) {
        assert context != null;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The handler is built here, so its start time is the moment the recorder is first
        // created.
        this.handler = new RecordHandler(BackgroundThread.getInstance().getLooper(), preferences, REGULATIONS);
    }

    private static AppTimeRecorder instance = null;

    public static AppTimeRecorder getInstance(Context context) {
        // Creates the recorder on the first call only; later calls ignore their context.
        if (instance == null) {
            instance = new AppTimeRecorder(context);
        }
        return instance;
    }

    private void scheduleRecord() {
        // One message starts the schedule, and handleMessage reposts itself from then on.
        handler.sendEmptyMessage(0);
    }

    /**
     * 按从新到旧的顺序返回除当前记录外的历史记录
     */
    public final int[] getRecords() {
        int size, ptr, cursor, index;
        // With no record, or only the current one, there is no history, and a one-element array
        // holding 0 is returned.
        if (1 >= (size = preferences.getInt("CNT", 0))) {
            return new int[]{0};
        }

        // Example with CNT 11 and PTR 2: tmp holds slots 0, 1, 3..10 and cursor lands on index 1,
        // so the result is slots 1, 0, 10, 9 ... 3, walking back from the slot before the current
        // one and wrapping.
        int[] result = new int[--size];
        int[] tmp = new int[size];

        ptr = 0;
        cursor = 0;

        try {
            index = preferences.getInt("PTR", 0);
            for (int i = 0; i < size + 1; i++) {
                if (i != index) {
                    tmp[ptr++] = preferences.getInt("RECORD_" + i, 0);
                } else {
                    // When PTR is 0 this gives -1, which the first check in the next loop wraps to
                    // the last element.
                    cursor = ptr - 1;
                }
            }

            for (int i = 0; i < result.length; i++) {
                if (0 > cursor) {
                    cursor = tmp.length - 1;
                }
                result[i] = tmp[cursor--];
                if (0 > cursor) {
                    cursor = tmp.length - 1;
                }
            }
        } catch (Exception e) {
        }
        // If a read throws, the array is returned as filled so far, with zeros in the rest.
        return result;
    }

    // region Regulation circulation
    static final class Regulation {
        long delayMilliSec;
        int count;

        Regulation(final long delay, final int count) {
            delayMilliSec = delay;
            this.count = count;
        }

        @Override
        public final String toString() {
            return "Regulation{delayMilliSec=" + delayMilliSec + ", cnt=" + count + "}";
        }
    }

    /**
     * Each entry fires count + 1 times because the handler moves on only when count drops below
     * zero: 11 posts 10 ms apart, 11 at 100 ms, 11 at 1 s, 6 at 2 s and 9 at 5 s, about 69 s in
     * all.
     */
    private static final Regulation[] REGULATIONS = new Regulation[]{
            new Regulation(10L, 10),
            new Regulation(100L, 10),
            new Regulation(1000L, 10),
            new Regulation(2000L, 5),
            new Regulation(5000L, 8),
    };
    // endregion Regulation circulation

    static final class RecordHandler extends Handler {

        /**
         * Regulations not yet started, taken from the front.
         */
        private final Vector<Regulation> pending = new Vector<>();
        /**
         * Regulation in use; its count is decremented in place, so the shared REGULATIONS entries
         * change.
         */
        private Regulation current;

        private final WeakReference<SharedPreferences> preferencesRef;
        private final long startTime;
        private int duration;
        private final int recordCount;
        private final int recordIndex;

        RecordHandler(final Looper looper, final SharedPreferences preferences, final Regulation... regulations) {
            super(looper);
            pending.addAll(Arrays.asList(regulations));
            startTime = System.currentTimeMillis();
            duration = 0;
            preferencesRef = new WeakReference<>(preferences);
            // Both values are fixed when the handler is built, so every write in this run goes to
            // the same slot; PTR 10 gives slot (10 + 1) % 11 = 0, a missing PTR gives -1 + 1 = 0,
            // and CNT stops growing at 11.
            recordCount = Math.min(preferences.getInt("CNT", 0) + 1, MAX_RECORDS);
            recordIndex = (preferences.getInt("PTR", -1) + 1) % MAX_RECORDS;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (current == null) {
                if (pending == null || pending.isEmpty()) {
                    Log.i(PREFS_NAME, "app time recorder end");
                    return;
                }
                current = pending.remove(0); // first in first out
            }
            if (current != null) {
                Log.i(PREFS_NAME, current + "");
                current.count -= 1;

                // Elapsed milliseconds since construction; the slot is overwritten on each tick,
                // so it ends holding the last tick reached.
                duration = (int) (System.currentTimeMillis() - startTime);

                // Reposted before current may be cleared, so the last tick of a regulation still
                // waits that regulation's delay; the message after the final regulation finds
                // pending empty and ends the chain.
                sendEmptyMessageDelayed(0, current.delayMilliSec);

                if (current.count < 0) {
                    current = null;
                }

                // commit() writes synchronously on the background looper; CNT and PTR are
                // rewritten with the same values on every tick.
                if (preferencesRef.get() != null)
                    preferencesRef.get()
                            .edit()
                            .putInt("CNT", recordCount)
                            .putInt("PTR", recordIndex)
                            .putInt("RECORD_" + recordIndex, duration)
                            .commit();

            } else {
                Log.e(PREFS_NAME, "Error happen.");
            }
        }
    }
}
