/*
 * Sorts the running process into main, play or other by its name, which getCurrentProcessName
 * reads from the platform. getProcessType turns any error from that lookup into the "other"
 * answer, so the caller always gets a result.
 */
package com.netease.cloudmusic.minisdk

import android.content.Context
import android.os.Build
import java.lang.reflect.InvocationTargetException

object ProcessHelper {
    /**
     * A name without ':' gives 1 and one ending in ":play" gives 3. Anything else, or any failure,
     * gives 100. Example: "app:play" gives 3.
     */
    fun getProcessType(context: Context): Int {
        try {
            val processName: String = getCurrentProcessName()
            // A process name with no colon is the app's default process, for example "app". Any
            // name with a colon, such as "app:remote", is a named sub-process, and only the
            // ":play" suffix is singled out among those.
            if (!processName.contains(":")) {
                return ProcessType.mainProcess
            } else if (processName.endsWith(":play")) {
                return ProcessType.playProcess
            }
            return ProcessType.otherProcess
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return ProcessType.otherProcess
    }

    fun getCurrentProcessName(): String {
        // API 28 and above expose the name directly. Older releases use reflection on
        // ActivityThread.
        if (Build.VERSION.SDK_INT >= 28) {
            return android.app.Application.getProcessName()
        }
        try {
            val activityThread = Class.forName("android.app.ActivityThread")
            val methodName: String
            // Below JELLY_BEAN_MR2 the package name is returned in place of the process name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                methodName = "currentProcessName"
            } else {
                methodName = "currentPackageName"
            }
            // These are static methods on ActivityThread, so they are looked up by name and later
            // invoked with a null receiver.
            val getProcName = activityThread.getDeclaredMethod(methodName)
            // If the call returns null, the String cast throws. That error also reaches
            // getProcessType's Throwable catch.
            return getProcName.invoke(null) as String
        } catch (e: ClassNotFoundException) {
            // Reflection failures are rethrown unchecked. getProcessType catches them as Throwable
            // and falls back to 100.
            throw RuntimeException(e)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        }
    }
}
