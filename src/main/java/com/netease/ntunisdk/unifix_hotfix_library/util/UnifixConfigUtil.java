/*
 * Reads and updates the so patch's JSON config and decides at launch which patch folder and
 * combined state apply. Both deciding methods go through usableSoConfig. It refuses a config that
 * is off or whose version is the crashed one, and it fills the static fields as a side effect. So
 * soVersionCode is only meaningful after one of those methods has run, and clearUnifixConfig and
 * LaunchCrashUtil.writeCrashTimes rely on that order. putConfig reads the file, changes one key
 * and writes the whole JSON back.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Set;

/**
 * The native-library (so) patch: its config app_so_uf/unifixSoConfig.info (JSON: so_fix_flag,
 * so_version_code, so_version_name, full_fix_apk_version_code, full_fix_apk_version_name,
 * compatible, engine_version, and the device's abis), the config's backup, and its libraries in
 * app_so_uf/&lt;so_version_code&gt;/lib/&lt;abi&gt;. The static fields hold this launch's so patch.
 */
public class UnifixConfigUtil {
    private static final String TAG = "UnifixConfigUtil";
    private static final String CONFIG = "unifixSoConfig.info";

    /**
     * engine_version from the usable config, or null when the key is absent.
     */
    public static String engineVersion;
    /** True when this launch's so version differs from the one the last launch ran. */
    public static boolean soUpdateFlag;
    public static int soVersionCode;
    /**
     * running_so_version_code from the config; 0 when it was never recorded, because optInt
     * defaults to 0.
     */
    public static int soVersionCodeOld;

    private static File soDir(Context context) {
        // getDir creates the folder when it is missing, and the system prefixes its name with
        // app_.
        return context.getDir("so_uf", Context.MODE_PRIVATE);
    }

    public static File getBackupFile(Context context) {
        // The backup sits beside the config, so restoreFromBackup writes into the same folder.
        return new File(soDir(context), CONFIG + ".bak");
    }

    public static File getLaunchCrashFile(Context context) {
        // It lives in uf_data next to launch_time.info, not in the so folder.
        return new File(context.getDir("uf_data", Context.MODE_PRIVATE), "launch_crash.info");
    }

    public static JSONObject getSoFixConfig(Context context) {
        return JsonFileUtil.readJsonFile(new File(soDir(context), CONFIG));
    }

    public static void putConfig(Context context, String key, Object value) {
        JSONObject config = getSoFixConfig(context);
        try {
            // A missing or unreadable config starts over as an empty object that holds only this
            // key.
            config = config == null ? new JSONObject() : config;
            config.put(key, value);
            FileWriteUtil.writeFile(new File(soDir(context), CONFIG).getAbsolutePath(), config.toString());
        } catch (JSONException e) {
            // A failing put is only logged, and the file is not written.
            LogUtil.w(TAG, "putConfig " + key + " -> e: " + e);
        }
    }

    /** Puts the backup in place of the config beside it; nothing when there is no backup. */
    public static void restoreFromBackup(File backupFile) {
        // isFile is false for a missing backup or a folder, and the config is then left alone.
        if (backupFile.isFile()) {
            String text = ApkInfoUtil.readTextFile(backupFile.getAbsolutePath());
            // The text is copied as it was read, not parsed, so the backup's content is restored
            // exactly.
            FileWriteUtil.writeFile(new File(backupFile.getParentFile(), CONFIG).getAbsolutePath(), text);
        }
    }

    public static void removeFiles(Context context, Set<String> names) {
        for (String name : names) {
            // Names are relative to the so folder; a delete that fails, such as on a missing file
            // or a non-empty folder, is ignored.
            new File(soDir(context), name).delete();
        }
    }

    /** Records the so version this launch runs, so the next launch is no longer an update. */
    public static void clearUnifixConfig(Context context) {
        // Example: with so_version_code 5 and running_so_version_code 4, soUpdateFlag is true;
        // once this writes 5, the next launch compares 5 with 5 and gets false.
        putConfig(context, "running_so_version_code", soVersionCode);
    }

    /** The so patch's library folder when the config turns it on; "" otherwise. */
    public static String getSoFixedDir(Context context) {
        JSONObject config = getSoFixConfig(context);
        // so_fix_flag must be exactly 1, and a missing flag reads as 0. Unlike usableSoConfig,
        // this neither checks the crashed version nor sets the static fields.
        if (config == null || config.optInt("so_fix_flag") != 1 || !config.has("so_version_code")) {
            return "";
        }
        // Example: so_version_code 12 gives app_so_uf/12/lib, and the abi subfolders lie below it.
        return new File(soDir(context), config.optInt("so_version_code") + File.separator + "lib").getAbsolutePath();
    }

    /**
     * Without a full patch: the so patch's folder when it is built for the installed app and its
     * version has not crashed before; "" otherwise.
     */
    public static String getSoFixedDirPath(Context context, boolean isUnityProject, int unityProjectType, boolean isMainProcess) {
        JSONObject config = usableSoConfig(context);
        // A config without full_fix_apk_version_code reads -1. Example: with installed version 40,
        // a patch for 40 returns its folder and a patch for 41 returns "".
        if (config == null || config.optInt("full_fix_apk_version_code", -1) != ApkInfoUtil.getVersionCode(context)) {
            return "";
        }
        // The folder path comes from getSoFixedDir, which reads the config again.
        return getSoFixedDir(context);
    }

    /**
     * With a full patch staged: 3 when the so patch is built for the full patch's version (both
     * apply), 1 when it is built for the installed app (only the so patch applies), 2 without a
     * usable so patch (only the full patch applies).
     */
    public static int getUnifixState(Context context, boolean isUnityProject, int unityProjectType, boolean isMainProcess) {
        JSONObject config = usableSoConfig(context);
        if (config == null) {
            return 2;
        }
        // The default -1 differs from the -2 default used for the apk config below, so two missing
        // fields never count as a match.
        int forVersion = config.optInt("full_fix_apk_version_code", -1);
        String apkConfig = ApkInfoUtil.readTextFile(ApkInfoUtil.getUnifixDir(context) + File.separator + "unifixApkConfig.info");
        // Example: a so patch for 41 and a staged full patch with new_apk_version_code 41 give 3,
        // and the installed version is not compared in that case.
        if (forVersion == ApkInfoUtil.getIntField("new_apk_version_code", apkConfig, -2)) {
            return 3;
        }
        // Example: installed 40 and full patch 41, with a so patch for 40, give 1; a so patch for
        // any other version gives 2.
        return forVersion == ApkInfoUtil.getVersionCode(context) ? 1 : 2;
    }

    /** The config when a so patch is on and its version is not the one that crashed; sets the static state. */
    private static JSONObject usableSoConfig(Context context) {
        JSONObject config = getSoFixConfig(context);
        if (config == null || config.optInt("so_fix_flag") != 1 || !config.has("so_version_code")
                || config.optInt("so_version_code") == config.optInt("crash_so_fix_version_code", -1)) {
            return null;
        }
        // The fields are only set on this path; a refused config leaves them as they were, which
        // is 0, false or null in a fresh process.
        soVersionCode = config.optInt("so_version_code");
        soVersionCodeOld = config.optInt("running_so_version_code");
        soUpdateFlag = soVersionCode != soVersionCodeOld;
        // The null fallback is returned when engine_version is missing.
        engineVersion = config.optString("engine_version", null);
        return config;
    }
}
