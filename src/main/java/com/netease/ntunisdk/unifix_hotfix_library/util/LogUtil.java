/*
 * Thin static wrappers that pass a tag and message straight to android.util.Log at debug, info,
 * warning or error level, so callers log through one class.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.util.Log;

public class LogUtil {
    /** Prints the stack traces of caught exceptions as well. */
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
