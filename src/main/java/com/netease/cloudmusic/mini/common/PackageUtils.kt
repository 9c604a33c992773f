/*
 * Reports whether a package is installed by asking the PackageManager for that package's info.
 */
package com.netease.cloudmusic.mini.common

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {
    fun isAppInstalled(context: Context?, packageName: String): Boolean {
        if (context == null) {
            return false
        }
        var result = true
        try {
            context.applicationContext.packageManager?.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package makes getPackageInfo throw; apart from a null context, this is the
            // only way to get false.
            result = false
        }
        return result
    }
}
