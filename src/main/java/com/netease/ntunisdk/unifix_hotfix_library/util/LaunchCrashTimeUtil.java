/*
 * Reads the last launch's start time, stored as decimal text in the private uf_data folder, and
 * parses it as a long.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;

import java.io.File;

public class LaunchCrashTimeUtil {
    /** When the last launch started (uf_data/launch_time.info, wall-clock ms); 0 when unknown. */
    public static long getLaunchCrashTime(Context context) {
        File file = new File(context.getDir("uf_data", Context.MODE_PRIVATE), "launch_time.info");
        try {
            // Trimming drops surrounding whitespace such as a trailing newline before parsing, and
            // text that is not a whole number yields 0.
            return Long.parseLong(ApkInfoUtil.readTextFile(file.getAbsolutePath()).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
