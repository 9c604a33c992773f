/*
 * Immutable record of one load broadcast, assembled through Builder's chained setters.
 * LoadManager.parseReceivedIntent sets progress and max only for progress events, and state and
 * output for all others, so any field it skips keeps the builder's zero or null default.
 */
package com.netease.cloudmusic.core.load;

import android.os.Bundle;

public final class LoadEvent {

    public static final int TYPE_WORK_FINISHED = 0;

    public static final int TYPE_CHAIN_FINISHED = 1;

    public static final int TYPE_PROGRESS_CHANGED = 2;

    public static final int TYPE_UNKNOWN = -1;

    /**
     * 事件类型
     * TYPE_WORK_FINISHED
     * TYPE_CHAIN_FINISHED
     * TYPE_PROGRESS_CHANGED
     * TYPE_UNKNOWN
     */
    public final int type;

    /**
     * 任务状态
     */
    public final int state;

    /**
     * 任务进度
     */
    public final long progress;

    /**
     * 任务进度最大值
     */
    public final long max;

    /**
     * 任务输出内容
     */
    public final Bundle output;

    /**
     * 当前事务携带的{@link Bundle}
     */
    public final Bundle transaction;

    /**
     * Copies the builder's values once, so later builder changes do not reach this event, but
     * output and transaction are the same Bundle objects the builder holds.
     */
    public LoadEvent(Builder builder) {
        type = builder.type;
        state = builder.state;
        progress = builder.progress;
        max = builder.max;
        output = builder.output;
        transaction = builder.transaction;
    }

    /**
     * Fields are public and start at Java defaults, so a builder whose setType is never called
     * yields type 0, which equals TYPE_WORK_FINISHED rather than TYPE_UNKNOWN.
     */
    public static class Builder {
        public int state;

        public int type;

        public long max;

        public long progress;

        public Bundle output;

        public Bundle transaction;

        public Builder setState(int state) {
            this.state = state;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setMax(long max) {
            this.max = max;
            return this;
        }

        public Builder setProgress(long progress) {
            this.progress = progress;
            return this;
        }

        public Builder setOutput(Bundle output) {
            this.output = output;
            return this;
        }

        public Builder setTransaction(Bundle transaction) {
            this.transaction = transaction;
            return this;
        }

        public LoadEvent build() {
            return new LoadEvent(this);
        }
    }

}
