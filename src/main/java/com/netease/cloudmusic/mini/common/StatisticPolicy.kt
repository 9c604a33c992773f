/*
 * Passes rejected tasks on to the wrapped handler; with a null handler, a rejected task is neither
 * run nor reported.
 */
package com.netease.cloudmusic.mini.common

import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

class StatisticPolicy(private val input: RejectedExecutionHandler?) : RejectedExecutionHandler {
    override fun rejectedExecution(r: Runnable?, executor: ThreadPoolExecutor?) {
        input?.rejectedExecution(r, executor)
    }
}
