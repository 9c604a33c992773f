/*
 * Hooks into ThreadPoolExecutor's life cycle. execute records a JobInfo, and beforeExecute stamps
 * its start on the worker thread. afterExecute removes it and, when run threw, logs the failure as
 * the cause of the stack captured at enqueue time.
 */
package com.netease.cloudmusic.mini.common

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A ThreadPoolExecutor that keeps a JobInfo for each task from enqueue to end and logs the tasks
 * that fail, with where they were enqueued. Rejected tasks go through StatisticPolicy to the given
 * handler (by default AbortPolicy, which throws).
 */
class KThreadPool @JvmOverloads constructor(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory = Executors.defaultThreadFactory(),
    handler: RejectedExecutionHandler? = AbortPolicy()
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory,
    StatisticPolicy(handler)) {

    /**
     * Keyed by the Runnable passed to execute, the same object the worker hands to the hooks.
     * Executing one Runnable again while it is tracked replaces its JobInfo.
     */
    private val jobs = ConcurrentHashMap<Runnable, JobInfo>()

    override fun execute(command: Runnable) {
        jobs[command] = JobInfo(System.identityHashCode(command)).apply {
            enqueueTime = System.currentTimeMillis()
            // Captured on the enqueuing thread, since the worker's own stack would show only the
            // pool.
            callstack = Throwable("enqueued here")
        }
        try {
            super.execute(command)
        } catch (e: RuntimeException) {
            jobs.remove(command)
            throw e
        }
    }

    override fun beforeExecute(t: Thread?, r: Runnable) {
        jobs[r]?.apply {
            startTime = System.currentTimeMillis()
            running = true
        }
    }

    override fun afterExecute(r: Runnable, t: Throwable?) {
        val job = jobs.remove(r) ?: return
        job.endTime = System.currentTimeMillis()
        job.running = false
        // t is set only when run threw. A task given to submit is wrapped in a FutureTask that
        // keeps its own exception, so nothing is logged for it.
        job.result = t
        if (t != null) {
            MiniSDKLogUtils.e(TAG, "job ${job.hash} failed after ${job.endTime - job.startTime}ms", job.callstack?.initCause(t))
        }
    }

    companion object {
        private const val TAG = "KThreadPool"

        /**
         * The executor for OkHttp's dispatcher, shaped like OkHttp's own: no core threads, no
         * queue, idle threads end after 60 seconds.
         */
        @JvmStatic
        fun okHttpExecutor(threadFactory: ThreadFactory): ExecutorService =
            KThreadPool(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    }
}
