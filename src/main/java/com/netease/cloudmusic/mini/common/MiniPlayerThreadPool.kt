/*
 * Funnels background work into one shared executor and main-thread work into one Handler bound to
 * the main Looper. Callers choose execute, submit or invokeAll depending on whether they need a
 * Future back, and use postOnUI or postOnUIDelayed for work that must run on the UI thread.
 */
package com.netease.cloudmusic.mini.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

object MiniPlayerThreadPool {
    /**
     * Created once with the object and shared by every method here; a SynchronousQueue stores no
     * tasks and only hands each one across to a thread.
     */
    val FULL_TASK_EXECUTOR: ExecutorService = KThreadPool(4,2000, 60L,
        TimeUnit.MILLISECONDS, SynchronousQueue<Runnable>())

    @JvmStatic
    fun executeTask(runnable: Runnable?) {
        FULL_TASK_EXECUTOR.execute(runnable)
    }

    @JvmStatic
    fun submitTask(runnable: Runnable?): Future<*> {
        return FULL_TASK_EXECUTOR.submit(runnable)
    }

    fun <T> submitTask(callable: Callable<T>?): Future<T> {
        return FULL_TASK_EXECUTOR.submit(callable)
    }

    val mainLooperHandler = Handler(Looper.getMainLooper())

    @Throws(InterruptedException::class)
    fun <T> submitTasks(runnables: Collection<Callable<T>>?): List<Future<T>> {
        // Blocks the calling thread until every task has finished.
        return FULL_TASK_EXECUTOR.invokeAll(runnables)
    }

    @Throws(InterruptedException::class)
    fun <T> submitTasks(runnables: Collection<Callable<T>>?, timeout: Long): List<Future<T>> {
        // The timeout is in milliseconds; tasks still unfinished when it expires are cancelled.
        return FULL_TASK_EXECUTOR.invokeAll(runnables, timeout, TimeUnit.MILLISECONDS)
    }

    fun postOnUI(r: Runnable?) {
        // A null runnable throws NullPointerException here rather than being posted.
        mainLooperHandler.post(r!!)
    }

    fun postOnUIDelayed(r: Runnable?, delayed: Long) {
        mainLooperHandler.postDelayed(r!!, delayed)
    }
}
