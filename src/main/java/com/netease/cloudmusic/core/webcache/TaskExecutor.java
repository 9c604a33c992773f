/*
 * Runs commands one at a time, in the order given, on a single thread named load-task. The queue
 * is unbounded, and the thread ends after 30 idle seconds, with a new one starting for the next
 * command.
 */
package com.netease.cloudmusic.core.webcache;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One thread that registers load tasks and keeps the processor's books, so those maps are only
 * touched from it.
 */
public class TaskExecutor implements Executor {

    private final ThreadPoolExecutor executor;

    public TaskExecutor() {
        executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                r -> new Thread(r, "load-task"));
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
