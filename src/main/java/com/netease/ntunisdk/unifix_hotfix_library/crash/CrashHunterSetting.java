/*
 * One process-wide key-value map. setOnCrashHunter overwrites an earlier value for the same key,
 * and the HashMap has no synchronization.
 */
package com.netease.ntunisdk.unifix_hotfix_library.crash;

import java.util.HashMap;
import java.util.Map;

/** The values crash reports carry (hot-fix channel and versions), set by the loader. */
public class CrashHunterSetting {
    public static final Map<String, String> VALUES = new HashMap<>();

    public static void setOnCrashHunter(String key, String value) {
        VALUES.put(key, value);
    }
}
