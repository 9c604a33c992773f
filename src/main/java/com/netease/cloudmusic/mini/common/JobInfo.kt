/*
 * Mutable record for one job, keyed by a hash, holding timings, a running flag and throwables.
 */
package com.netease.cloudmusic.mini.common

public class JobInfo constructor(val hash: Int) {
    var enqueueTime:Long = 0
    var startTime:Long = 0
    var endTime:Long = 0
    var running: Boolean = false
    var result: Throwable? = null
    var callstack : Throwable? = null
}
