/*
 * Keeps a small launch record in private shared preferences. onAttachBaseContext must run first:
 * it opens the preferences, stamps the attach time, raises the launch count by one and clears the
 * config-change flag. Later calls to setIsActivityChangingConfigurations only rewrite that flag.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The startup record: each launch's attach time and count, and whether the last restart of an
 * activity came from a configuration change, in the prefs "ExtendStartupRecord".
 */
public final class ExtendStartupRecord {
    private static final String PREFS = "ExtendStartupRecord";
    /**
     * Null until onAttachBaseContext runs, so the setter silently ignores calls made before then.
     */
    private static SharedPreferences prefs;

    private ExtendStartupRecord() {
    }

    public static void onAttachBaseContext(Context context, Application app) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putLong("ATTACH_TIME", System.currentTimeMillis())
                .putInt("LAUNCH_COUNT", prefs.getInt("LAUNCH_COUNT", 0) + 1)
                .putBoolean("CONFIG_CHANGING", false)
                .apply();
    }

    public static void setIsActivityChangingConfigurations(boolean changing) {
        if (prefs != null) {
            prefs.edit().putBoolean("CONFIG_CHANGING", changing).apply();
        }
    }
}
