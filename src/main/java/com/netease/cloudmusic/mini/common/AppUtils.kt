package com.netease.cloudmusic.mini.common

import android.content.pm.ApplicationInfo
import android.util.Log

fun getPackageName(): String? {
    return MiniSDKContext.getAppContext().packageName
}


/**
 * Once computed, the result is cached; if no flags could be read, false is returned and the lookup
 * runs again on the next call.
 */
fun isAppDebug(): Boolean {
    return isDebug ?: isAppDebug(getPackageName())
}

private fun isAppDebug(packageName: String?): Boolean {
    if (packageName.isNullOrEmpty()) return false

    var appInfoFlag: Int? = null
    // The context's applicationInfo is tried first, with the PackageManager lookup as a fallback;
    // either result is kept.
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
    if(isDebug == null)
        // True when the FLAG_DEBUGGABLE bit is set in the flags.
        isDebug = (appInfoFlag!! and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    return isDebug == true
}

private fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo? {
    return try {
        val packageManager = MiniSDKContext.getAppContext().packageManager
        packageManager?.getApplicationInfo(packageName, flags)
    } catch (t: Exception) {
        Log.e("AppUtils", "", t)
        null
    }
}


private var isDebug: Boolean? = null
private var applicationInfo: ApplicationInfo? = null
