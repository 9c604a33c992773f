/*
 * Reads the crash-loop settings from the full patch's apk config and writes the record that marks
 * a so version as crashing at launch. getCrashCheckConfig says how many short launches make a
 * loop. writeCrashTimes stores those launches' times with UnifixConfigUtil.soVersionCode, so it
 * needs that static field to have been set for this launch by UnifixConfigUtil's launch checks.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class LaunchCrashUtil {
    /** A crash loop is count launches in a row, each living at most threshold milliseconds. */
    public static class CrashCheckConfig {
        public final int count;
        public final int threshold;

        public CrashCheckConfig(int count, int threshold) {
            this.count = count;
            this.threshold = threshold;
        }
    }

    /** From unifixApkConfig.info's launch_crash_count and launch_crash_threshold; 3 and 3000 by default. */
    public static CrashCheckConfig getCrashCheckConfig(Context context) {
        String config = ApkInfoUtil.readTextFile(ApkInfoUtil.getUnifixDir(context) + File.separator + "unifixApkConfig.info");
        // With the defaults, three launches in a row that each end within 3000 ms count as a crash
        // loop.
        return new CrashCheckConfig(ApkInfoUtil.getIntField("launch_crash_count", config, 3),
                ApkInfoUtil.getIntField("launch_crash_threshold", config, 3000));
    }

    /**
     * Writes the launch-crash file: the short launches' times under the so version that ran them,
     * and so_fix_version_need_go_back 1, which makes the next launch restore the so config's backup.
     */
    public static void writeCrashTimes(Context context, JSONObject oldJsonObject, int[] timeArray) throws JSONException {
        // Reusing the old record keeps all its other keys; only crash_times, so_version_code and
        // so_fix_version_need_go_back are replaced.
        JSONObject record = oldJsonObject == null ? new JSONObject() : oldJsonObject;
        JSONArray times = new JSONArray();
        // Times keep timeArray's order; an empty array stores an empty crash_times list and still
        // sets the go-back flag.
        for (int time : timeArray) {
            times.put(time);
        }
        record.put("crash_times", times);
        // Unless this launch's so config check set it, the static field is still 0 and 0 is
        // recorded.
        record.put("so_version_code", UnifixConfigUtil.soVersionCode);
        record.put("so_fix_version_need_go_back", 1);
        FileWriteUtil.writeFile(UnifixConfigUtil.getLaunchCrashFile(context).getAbsolutePath(), record.toString());
    }
}
