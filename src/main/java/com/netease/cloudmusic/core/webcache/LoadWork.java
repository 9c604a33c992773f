/*
 * A work item made by its Builder, with a random name that serves as its key in LoadProcessor's
 * maps, a worker and a transaction bundle. The constructor hands the args to the worker, and
 * LoadProcessor moves the status along as the chain runs.
 */
package com.netease.cloudmusic.core.webcache;

import android.os.Bundle;

import java.util.UUID;

/**
 * One work item of a load chain: a worker, its input (args) and the transaction bundle that every
 * broadcast about it carries. Status: 0 enqueued, 1 running, 2 succeeded, 3 failed, 4 blocked.
 */
public class LoadWork {

    public static final int STATUS_ENQUEUED = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_SUCCEEDED = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_BLOCKED = 4;

    private final String name;
    final BaseWorker worker;
    final Bundle bundle;
    /**
     * Volatile so a status set on the TaskExecutor's thread is seen by readers on other threads.
     */
    private volatile int status = STATUS_ENQUEUED;

    private LoadWork(Builder builder) {
        // A random UUID, so two items never share a key even when built alike.
        name = UUID.randomUUID().toString();
        worker = builder.worker;
        // Never null, so broadcasts always carry a transaction extra.
        bundle = builder.bundle != null ? builder.bundle : new Bundle();
        // Writes the args into the worker itself, replacing any input it had. Without setArgs the
        // input is null, which DeleteStep and DiffPatchStep answer with code 2.
        worker.input = builder.args;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static final class Builder {
        private final BaseWorker worker;
        private Bundle bundle;
        private Bundle args;

        public Builder(BaseWorker worker) {
            this.worker = worker;
        }

        public Builder setBundle(Bundle bundle) {
            this.bundle = bundle;
            return this;
        }

        public Builder setArgs(Bundle args) {
            this.args = args;
            return this;
        }

        public LoadWork build() {
            return new LoadWork(this);
        }
    }
}
