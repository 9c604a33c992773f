/*
 * Compares the launch crash time stored by LaunchCrashTimeUtil with the current time against a
 * fixed 30-minute window.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;

public class CrashTimeChecker {
    /** Short launches count as a loop of crashes only while the last one is this recent. */
    private static final long WINDOW_MS = 30 * 60 * 1000L;

    /** True when the last launch lies more than 30 minutes back, so its short runs are no crash loop. */
    public static boolean isCrashTimeExceeded(Context context) {
        long last = LaunchCrashTimeUtil.getLaunchCrashTime(context);
        // A stored time of 0 or less gives false. Example: a stored time 31 minutes ago gives
        // true; one 10 minutes ago gives false.
        return last > 0 && System.currentTimeMillis() - last > WINDOW_MS;
    }
}
