/*
 * Reports the app's package name and whether its ApplicationInfo carries FLAG_DEBUGGABLE. Both the
 * info and the debug answer are cached in file-level variables. It also registers broadcast
 * receivers with an export restriction that depends on the API level.
 */
package com.netease.cloudmusic.mini.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log

fun getPackageName(): String? {
    return MiniSDKContext.getAppContext().packageName
}


/**
 * A cached answer wins. A failed lookup returns false without caching anything, so the next call
 * tries again.
 */
fun isAppDebug(): Boolean {
    return isDebug ?: isAppDebug(getPackageName())
}

private fun isAppDebug(packageName: String?): Boolean {
    if (packageName.isNullOrEmpty()) return false

    var appInfoFlag: Int? = null
    // Prefers the context's own ApplicationInfo. If that throws, the error is swallowed and the
    // PackageManager lookup below is tried instead.
    if (applicationInfo == null) {
        applicationInfo = try {
            MiniSDKContext.getAppContext().applicationInfo
        } catch (t: Throwable) {
            null
        }
    }
    if (applicationInfo == null) {
        applicationInfo = getApplicationInfo(packageName, 0)
    }
    applicationInfo?.apply {
        appInfoFlag=  this.flags
    }
    if (appInfoFlag == null) {
        return false
    }
    // Example: flags 0x3 include FLAG_DEBUGGABLE (0x2), so the result is true. Flags 0x1 give
    // false.
    if(isDebug == null)
        isDebug = (appInfoFlag!! and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    return isDebug == true
}

private fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo? {
    return try {
        val packageManager = MiniSDKContext.getAppContext().packageManager
        packageManager?.getApplicationInfo(packageName, flags)
    } catch (t: Exception) {
        // Logs the failure and returns null, which makes isAppDebug answer false.
        Log.e("AppUtils", "", t)
        null
    }
}


/**
 * Process-wide caches; nothing in this file resets them.
 */
private var isDebug: Boolean? = null
private var applicationInfo: ApplicationInfo? = null

/**
 * Registers a receiver that only this app reaches: not exported on Android 13 and later, and
 * before that open only to senders holding the app's signature permission (see the manifest).
 */
fun Context.registerNotExportedReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }
}
