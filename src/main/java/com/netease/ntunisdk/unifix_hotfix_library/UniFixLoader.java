/*
 * Decides at application start whether a downloaded full-apk patch or a native-library-only patch
 * may be applied in this process, and applies it. tryLoad is the entry point. It runs
 * tryLoadPatchFilesInternal, which reads JSON config files under the unifix directory and checks
 * version, package, signature, resource, native-library and launch-crash conditions. It then loads
 * dex, resources and the manifest fix, and finally native libraries through soFix. When only a
 * native-library patch is configured, toSo performs the crash check and calls soFix without an
 * apk. The instance fields carry results between these steps, and tryLoad ends with a cleanup and
 * a launch timestamp that read them.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.ntunisdk.unifix_hotfix_library.mffix.MfFix;
import com.netease.ntunisdk.unifix_hotfix_library.util.ApkInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.CrashTimeChecker;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileWriteUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.JsonFileUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashTimeUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.PackageManagerHandler;
import com.netease.ntunisdk.unifix_hotfix_library.util.ReflectHelper;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnifixConfigUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityProjectUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is filled in by tryLoadPatchFilesInternal and soFix and read afterwards by
 * tryLoad, so the fields only hold meaningful values after tryLoad has run those steps.
 */
public class UniFixLoader {
    private static final String LOG_TAG = "UniFixLoader";
    /**
     * Null until tryLoadPatchFilesInternal asks UnityProjectUtil, and stays null if that call
     * returns null or the method returns earlier; tryLoad treats null like true when deciding
     * whether to verify il2cpp.
     */
    private Boolean isUnityProject;
    /**
     * Project type from UnityProjectUtil, passed on to the UnifixConfigUtil lookups for the
     * library directory and the patch state.
     */
    private int unityProjectType;
    /**
     * Set at the end of soFix, even when SoLoader.loadSo returned false; cleanupPatchFile reads it
     * together with finalSoPath.
     */
    private boolean soFixLoaded = false;
    /**
     * Library directory actually loaded; assigned only when SoLoader.loadSo succeeds, and passed
     * to the il2cpp verification in tryLoad, where it may still be null.
     */
    private String finalSoPath;
    /**
     * Launch-crash record file from UnifixConfigUtil; set during tryLoadPatchFilesInternal and
     * read back by reportLaunchCrashTimes.
     */
    private File launchCrashFile;
    /**
     * Defaults to 3 recorded launches and a threshold of 3000, and is replaced by
     * LaunchCrashUtil.getCrashCheckConfig before either crash check runs.
     */
    private LaunchCrashUtil.CrashCheckConfig crashCheckConfig = new LaunchCrashUtil.CrashCheckConfig(3, 3000);

    /**
     * True once soFix has run with a non-null directorySo, which happens on the full apk path but
     * not on the toSo path.
     */
    private boolean hasSoFixBase = false;

    public UniFixLoader() {
    }

    /**
     * Patches only on API levels 21 to 35 inclusive, and only when the caller knows whether this
     * is the main process. Exceptions from the patch attempt and from the il2cpp check are caught
     * separately, so a failed patch still lets the il2cpp check run. cleanupPatchFile and
     * writeLaunchTime run in every case, including unsupported versions, and apply their own null
     * checks on isMainProcess.
     */
    public void tryLoad(Application application, Context context, Boolean isMainProcess) {
        LogUtil.i(LOG_TAG, "tryLoad");
        long time = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 35) {
            LogUtil.i(LOG_TAG, "tryLoad -> isMainProcess: " + isMainProcess);
            if (isMainProcess == null) {
                LogUtil.e(LOG_TAG, "tryLoad -> isMainProcess is null");
            } else {
                try {
                    tryLoadPatchFilesInternal(application, context, isMainProcess);
                } catch (Exception e) {
                    if (LogUtil.isDebug) {
                        e.printStackTrace();
                    }
                    LogUtil.e(LOG_TAG, "tryLoad -> tryLoadPatchFilesInternal e: " + e);
                }
                try {
                    // isUnityProject is null when detection gave no answer or the attempt stopped
                    // before it, so verification still runs then; finalSoPath is null unless soFix
                    // loaded a library directory.
                    if (isMainProcess && (isUnityProject == null || isUnityProject)) {
                        UnityProjectUtil.verifyIl2cpp(application, finalSoPath);
                    }
                } catch (Exception e) {
                    if (LogUtil.isDebug) {
                        e.printStackTrace();
                    }
                    LogUtil.e(LOG_TAG, "tryLoad -> verifyIl2cpp e: " + e);
                }
            }
        } else {
            LogUtil.e(LOG_TAG, "tryLoad: android version no support " + Build.VERSION.SDK_INT);
        }
        cleanupPatchFile(application, isMainProcess);
        writeLaunchTime(application, isMainProcess);
        LogUtil.i(LOG_TAG, "tryLoad: " + (SystemClock.elapsedRealtime() - time));
    }

    /**
     * Main process only: stores the current wall-clock time in milliseconds as text in
     * uf_data/launch_time.info; a write failure is logged, never thrown.
     */
    private void writeLaunchTime(Application application, Boolean isMainProcess) {
        if (isMainProcess != null && isMainProcess) {
            try {
                File file = new File(application.getDir("uf_data", Context.MODE_PRIVATE), "launch_time.info");
                String content = "" + System.currentTimeMillis();
                LogUtil.d("LaunchTimeUtil", "writeLaunchTime -> write: " + FileWriteUtil.writeFile(file.getAbsolutePath(), content));
            } catch (Exception e) {
                LogUtil.e("LaunchTimeUtil", "writeLaunchTime -> e: " + e);
            }
        }
    }

    /**
     * In the main process, removes the launch-crash file unless a so fix from a path containing
     * app_so_uf was loaded this launch, in which case the file is kept. Because finalSoPath is set
     * only when loadSo succeeds, keeping the file requires that the library really loaded. Errors
     * are swallowed.
     */
    private void cleanupPatchFile(Context application, Boolean isMainProcess) {
        if (isMainProcess == null || !isMainProcess) return;
        try {
            if (soFixLoaded && finalSoPath != null && finalSoPath.contains("app_so_uf")) {
                return;
            }
            File file = UnifixConfigUtil.getLaunchCrashFile(application);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs the patch decision as a chain of checks and returns at the first one that fails. The
     * ABI list and the crash-file rollback come before any config is read, and the so-only path is
     * taken when no apk config exists. The full path validates config files, flags, apk files, app
     * identity, signatures, resources and libraries before the crash check. Only then are dex,
     * resources, manifest and libraries loaded, each one stopping the rest on failure.
     */
    private void tryLoadPatchFilesInternal(Application application, Context context, boolean isMainProcess) {
        LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal");
        // Records the device ABI list in the config first, so it is stored even when no patch
        // directory exists.
        writeSupportedAbis(application);
        String unifixDir = ApkInfoUtil.getUnifixDir(application);
        File file = new File(unifixDir);
        if (!file.exists()) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: unifix dir is not exist");
            return;
        }
        LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal baseApkPath : " + ApkInfoUtil.getBaseApkPath(application));
        // Detection happens only after the unifix directory is known to exist; a null result stops
        // the attempt, which tryLoad then treats as possibly Unity.
        isUnityProject = UnityProjectUtil.isUnityProject(context);
        LogUtil.d(LOG_TAG, "tryLoadPatchFilesInternal -> isUnityProject is null? : " + (isUnityProject == null));
        if (isUnityProject == null) {
            return;
        }
        unityProjectType = UnityProjectUtil.getUnityProjectType(context);
        // A true isReset flag in this preferences file skips patching entirely, after Unity
        // detection but before the crash file is read.
        SharedPreferences sp = application.getSharedPreferences("uniFixSp4Test", Context.MODE_PRIVATE);
        boolean isReset = sp.getBoolean("isReset", false);
        if (isReset) {
            return;
        }
        launchCrashFile = UnifixConfigUtil.getLaunchCrashFile(application);
        // Only the main process consumes the launch-crash file. If it holds
        // so_fix_version_need_go_back equal to 1, the config is restored from its backup and the
        // ABI list is written again so it is present in the restored config. The file is then
        // deleted either way, so the restore request is not acted on again next launch.
        if (isMainProcess) {
            if (launchCrashFile.exists()) {
                JSONObject jsonObject = JsonFileUtil.readJsonFile(launchCrashFile);
                if (jsonObject != null) {
                    try {
                        if (jsonObject.has("so_fix_version_need_go_back")) {
                            int soFixVersionNeedGoBack = jsonObject.getInt("so_fix_version_need_go_back");
                            if (soFixVersionNeedGoBack == 1) {
                                UnifixConfigUtil.restoreFromBackup(UnifixConfigUtil.getBackupFile(application));
                                writeSupportedAbis(application);
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.w(LOG_TAG, "" + e.getMessage());
                    }
                }
            }
            try {
                if (launchCrashFile.exists()) {
                    launchCrashFile.delete();
                }
            } catch (Exception e) {
            }
        }
        // Read here so that both crash checks, here and in toSo, use the configured count and
        // threshold instead of the default.
        crashCheckConfig = LaunchCrashUtil.getCrashCheckConfig(application);
        String apkConfigJson;
        String soFixedDirPath = null;
        boolean hasApkHotFixConfig = ApkInfoUtil.hasApkHotFixConfig(application);
        LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: hasApkHotFixConfig: " + hasApkHotFixConfig);
        // Without unifixApkConfig.info, only a native-library patch can apply. An empty directory
        // from getSoFixedDirPath means there is nothing to do, and a directory whose libraries can
        // be loaded for the device ABIs goes to toSo.
        if (!hasApkHotFixConfig) {
            LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: unifixApkConfig.info file is not exist");
            soFixedDirPath = UnifixConfigUtil.getSoFixedDirPath(application, isUnityProject, unityProjectType, isMainProcess);
            LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: UniFixApkConfigInfo does not exist， soFixedDirPath: " + soFixedDirPath);
            if (TextUtils.isEmpty(soFixedDirPath)) {
                LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal:  apkConfigInfo match failed，no so hotfix");
                return;
            } else if (SoLoader.canLoadNativeLibs(soFixedDirPath, Build.SUPPORTED_ABIS)) {
                LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal only so hotfix");
                toSo(application, soFixedDirPath, isMainProcess);
                return;
            } else {
                LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal soFixedDirPath: not can load native library");
                return;
            }
        }
        LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: UniFixApkConfigInfo exist");
        // State 1 takes the so-only route through getSoFixedDir even though an apk config exists.
        // State 3 keeps the full apk path but remembers the so fix directory, so its config can
        // replace the apk's own lib folder below. Any other state leaves soFixedDirPath null, and
        // the patched apk's libraries are used.
        int state = UnifixConfigUtil.getUnifixState(application, isUnityProject, unityProjectType, isMainProcess);
        LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: state: " + state);
        if (state == 1) {
            String soFixedDir = UnifixConfigUtil.getSoFixedDir(application);
            if (TextUtils.isEmpty(soFixedDir)) {
                return;
            }
            if (SoLoader.canLoadNativeLibs(soFixedDir, Build.SUPPORTED_ABIS)) {
                LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: checkComplete");
                toSo(application, soFixedDir, isMainProcess);
                return;
            } else {
                LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal so fix soFixedDirPath: can not load native library");
                return;
            }
        }
        if (state == 3) {
            soFixedDirPath = UnifixConfigUtil.getSoFixedDir(application);
        }
        LogUtil.i(LOG_TAG, "soFixedDirPath: " + soFixedDirPath);
        String otherInfoStr;
        boolean otherInfoExist = ApkInfoUtil.isOtherInfoExist(application);
        if (!otherInfoExist) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: unifixOther.info file is not exist");
            return;
        }
        // Both info files must exist and parse as JSON before any field is read; each later field
        // read passes its own default value.
        apkConfigJson = ApkInfoUtil.readTextFile(unifixDir + File.separator + "unifixApkConfig.info");
        boolean jsonResult = ApkInfoUtil.isJsonString(apkConfigJson);
        if (!jsonResult) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: config content is not json string");
            return;
        }
        otherInfoStr = ApkInfoUtil.readTextFile(unifixDir + File.separator + "unifixOther.info");
        jsonResult = ApkInfoUtil.isJsonString(otherInfoStr);
        if (!jsonResult) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: other info content is not json string");
            return;
        }
        // A config marked as describing the base version code applies no patch.
        int isBaseVersionCode = ApkInfoUtil.getIntField("is_base_version_code", apkConfigJson, 0);
        if (isBaseVersionCode == 1) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: is base version code");
            return;
        }
        int allowUnifix = ApkInfoUtil.getIntField("allow_unifix", apkConfigJson, 0);
        int hasRunInMainProcess = ApkInfoUtil.getIntField("has_run_in_main_process", apkConfigJson, 0);
        int allowUnifixBackup = ApkInfoUtil.getIntField("allow_unifix_backup", apkConfigJson, 0);
        LogUtil.d(LOG_TAG, "allowUnifix: " + allowUnifix);
        LogUtil.d(LOG_TAG, "hasRunInMainProcess: " + hasRunInMainProcess);
        LogUtil.d(LOG_TAG, "allowUnifixBackup: " + allowUnifixBackup);
        // The first time the config is seen (has_run_in_main_process 0), only the main process may
        // enable it. The main process marks it as seen and copies allow_unifix_backup into
        // allow_unifix, while any other process writes allow_unifix as 0. For example,
        // allow_unifix 0 with backup 1 becomes 1 in the main process but stays 0 in another
        // process. The local value is updated too, since apkConfigJson was read before the write.
        if (hasRunInMainProcess == 0) {
            if (isMainProcess) {
                ApkInfoUtil.setIntField(unifixDir, "has_run_in_main_process", 1);
                if (allowUnifix != allowUnifixBackup) {
                    allowUnifix = allowUnifixBackup;
                    ApkInfoUtil.setIntField(unifixDir, "allow_unifix", allowUnifix);
                }
            } else {
                allowUnifix = 0;
                ApkInfoUtil.setIntField(unifixDir, "allow_unifix", allowUnifix);
            }
        }
        if (allowUnifix == 0) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: not allow unifix");
            return;
        }
        // On rollback the whole uf directory is deleted on a background thread and nothing is
        // loaded this launch.
        int isRollback = ApkInfoUtil.getIntField("is_rollback", apkConfigJson, 0);
        if (isRollback == 1) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: is rollback");
            //rollback delete file
            new Thread(() -> clearUfDir(application)).start();
            return;
        }
        // online_status from the config must be non-zero and unifix_status from the other info
        // file must be exactly 1 for the patch to proceed.
        int onLineStatus = ApkInfoUtil.getIntField("online_status", apkConfigJson, 0);
        if (onLineStatus == 0) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: not online status");
            return;
        }
        int unifixStatus = ApkInfoUtil.getIntField("unifix_status", otherInfoStr, 0);
        if (unifixStatus != 1) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: unifix status is not patch success");
            return;
        }
        // The patched apk lives in a directory derived from its md5. checkApkFile verifies its
        // files there, using split_apk_lib_sum from the other info, which is -1 when absent.
        String newApkName = ApkInfoUtil.getStringField("new_apk_name", apkConfigJson, "");
        if (TextUtils.isEmpty(newApkName)) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: newApkName is null");
            return;
        }
        String newApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", apkConfigJson, "");
        if (TextUtils.isEmpty(newApkMd5)) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: new apk md5 is null");
            return;
        }
        String apkDir = ApkInfoUtil.getApkDir(unifixDir, newApkMd5);
        File apkDirFile = new File(apkDir);
        if (!apkDirFile.exists()) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: apk dir is not exist");
            return;
        }
        int splitApkLibSum = ApkInfoUtil.getIntField("split_apk_lib_sum", otherInfoStr, -1);
        boolean checkApkFileResult = ApkInfoUtil.checkApkFile(apkDir, newApkName, splitApkLibSum);
        if (!checkApkFileResult) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: new apk dir is not exist");
            return;
        }
        String newApkFilePath = apkDir + File.separator + newApkName;
        // is_unifix is cleared before any loading and set back to 1 only after dex, resources and
        // the manifest fix succeed, so an interrupted attempt leaves it at 0.
        ApkInfoUtil.setIntField(unifixDir, "is_unifix", 0);
        // unifixApplication.info holds the identity of a patch that previously failed the
        // launch-crash check; that identity is written near the end of this method. If its new apk
        // md5, new version code and name, old version code and name and diff md5 all equal the
        // current config and the installed app, the same patch is disabled again instead of being
        // loaded. The recorded old version values equal the installed ones at write time, because
        // the version checks below had passed by then.
        String appInfoFilePath = unifixDir + File.separator + "unifixApplication.info";
        String appInfoStr = ApkInfoUtil.readTextFile(appInfoFilePath);
        LogUtil.i(LOG_TAG, "matchCrashTimeMoreThan3VerInfo dir | uniInfoStr | appInfoStr : " + unifixDir + " | " + apkConfigJson + " | " + appInfoStr);
        String appNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", appInfoStr, "");
        String appInfoStrNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", appInfoStr, "");
        int appNewApkVersionCode = ApkInfoUtil.getIntField("new_apk_version_code", appInfoStr, -1);
        String appNewApkVersionName = ApkInfoUtil.getStringField("new_apk_version_name", appInfoStr, "");
        int appOldApkVersionCode = ApkInfoUtil.getIntField("old_apk_version_code", appInfoStr, -1);
        String appOldApkVersionName = ApkInfoUtil.getStringField("old_apk_version_name", appInfoStr, "");
        String appDiffMd5 = ApkInfoUtil.getStringField("diff_md5", appInfoStr, "");
        String configNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", apkConfigJson, "");
        String apkConfigNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", apkConfigJson, "");
        int newApkVersionCode = ApkInfoUtil.getIntField("new_apk_version_code", apkConfigJson, -1);
        String newApkVersionName = ApkInfoUtil.getStringField("new_apk_version_name", apkConfigJson, "");
        int oldApkVersionCode = ApkInfoUtil.getVersionCode(application);
        String oldApkVersionName = ApkInfoUtil.getVersionName(application);
        String configDiffMd5 = ApkInfoUtil.getStringField("diff_md5", apkConfigJson, "");
        // Arguments go in pairs of record value and current value. Since the config md5 was
        // required non-empty above, a record with an empty md5 cannot match. A match turns
        // allow_unifix off in the main process.
        if (allInfoEqual(
                appNewApkMd5,
                configNewApkMd5,
                appInfoStrNewApkMd5,
                apkConfigNewApkMd5,
                String.valueOf(appNewApkVersionCode),
                String.valueOf(newApkVersionCode),
                appNewApkVersionName,
                newApkVersionName,
                String.valueOf(appOldApkVersionCode),
                String.valueOf(oldApkVersionCode),
                appOldApkVersionName,
                oldApkVersionName,
                appDiffMd5,
                configDiffMd5)) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: crash time more than 3 version info equal");
            disableUnifixApkConfig(unifixDir, isMainProcess);
            return;
        }
        // Both match-failure markers are reset before the identity checks, so they reflect only
        // this launch; each failed check below sets application_match_failed to 1.
        ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 0);
        ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed_crash_backup", 0);

        // The patch must target exactly the installed build. Old version code and name, package
        // name, and the signing certificate's MD5 and SHA1 digests all have to match the config,
        // and an empty name, package or digest fails the check.
        int oldVersionCode = ApkInfoUtil.getIntField("old_apk_version_code", apkConfigJson, -1);
        if (oldVersionCode != ApkInfoUtil.getVersionCode(application)) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: old version code is different oldApkVersionCode: " + oldVersionCode + " application code: " + ApkInfoUtil.getVersionCode(application));
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        String oldVersionName = ApkInfoUtil.getStringField("old_apk_version_name", apkConfigJson, "");
        if (TextUtils.isEmpty(oldVersionName) || !oldVersionName.equals(ApkInfoUtil.getVersionName(application))) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: old version name is different");
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        String packageName = ApkInfoUtil.getStringField("bundle_identifier", apkConfigJson, "");
        if (TextUtils.isEmpty(packageName) || !packageName.equals(ApkInfoUtil.getPackageName(application))) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: package name is different");
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        String digestMd5 = ApkInfoUtil.getStringField("sign_md5", apkConfigJson, "");
        if (TextUtils.isEmpty(digestMd5)) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: sign md5 is null");
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        List<String> list = new ArrayList<>();
        list.add(digestMd5);
        boolean checkResult = ApkInfoUtil.checkSignature(application, list, "MD5");
        if (!checkResult) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: sign md5 is not match");
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        String signSha1 = ApkInfoUtil.getStringField("sign_sha1", apkConfigJson, "");
        if (TextUtils.isEmpty(signSha1)) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: sign sha1 is null");
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        List<String> signSha1List = new ArrayList<>();
        signSha1List.add(signSha1);
        checkResult = ApkInfoUtil.checkSignature(application, signSha1List, "SHA1");
        if (!checkResult) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: sign sha1 is not match");
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 1);
            return;
        }
        // checkRes only tests that the patched apk file exists and that ResFixUtil reports
        // resources can be loaded; the same path is reused as the dex and resource source below.
        String directoryResources = apkDir + File.separator + newApkName;
        boolean canLoadResources = checkRes(application, directoryResources);
        if (!canLoadResources) {
            return;
        }
        // Chooses the library directory. The default is the patched apk's own lib folder; the
        // separate so fix directory is used when state 3 supplied one and its config has
        // so_fix_flag 1 with version code, name and compatible flag present.
        String directorySo = apkDir + File.separator + "lib";
        boolean removeSoFix = false;
        String soVersionName = "";
        boolean soCompatible = false;
        int soVersionCode = 0;
        // A missing key makes getInt, getString or getBoolean throw, which cancels only the so fix
        // choice, not the whole patch.
        if (!TextUtils.isEmpty(soFixedDirPath)) {
            JSONObject jsonObject = UnifixConfigUtil.getSoFixConfig(application);
            if (jsonObject != null) {
                int soFixFlag = jsonObject.optInt("so_fix_flag");
                if (soFixFlag == 1) {
                    removeSoFix = true;
                    try {
                        soVersionCode = jsonObject.getInt("so_version_code");
                        soVersionName = jsonObject.getString("so_version_name");
                        soCompatible = jsonObject.getBoolean("compatible");
                    } catch (JSONException e) {
                        LogUtil.w(LOG_TAG, "" + e.getMessage());
                        removeSoFix = false;
                    }
                }
            }
        }
        // without a valid so fix config the libraries of the patched apk are used
        if (!removeSoFix) {
            soFixedDirPath = directorySo;
        }
        // When a separate so fix directory is used, the apk's own lib folder must also pass
        // checkSo, since soFix hands it to SoLoader and to the Unity check as well; after that,
        // the chosen directory itself must pass.
        boolean isBackupSo = true;
        if (!directorySo.equals(soFixedDirPath)) {
            isBackupSo = checkSo(directorySo);
        }
        if (!isBackupSo) {
            return;
        }
        if (!checkSo(soFixedDirPath)) {
            return;
        }
        // Launch-crash check. Only the main process reads AppTimeRecorder's records; other
        // processes use an empty array and so never count as crashing. A crash is counted only if
        // at least count records exist and each of the first count is at or below threshold. With
        // the defaults 3 and 3000, records 1200, 800, 2500 count as crashing, while 1200, 4000,
        // 2500 do not. A crashing result is recorded, then cleared again when
        // CrashTimeChecker.isCrashTimeExceeded returns true.
        int[] timeArray;
        if (isMainProcess) {
            timeArray = AppTimeRecorder.getInstance(null).getRecords();
        } else {
            timeArray = new int[0];
        }
        boolean crashTimeMoreThan3 = true;
        if (timeArray.length >= crashCheckConfig.count) {
            for (int i = 0; i < crashCheckConfig.count; i++) {
                LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal timeArray" + i + " : " + timeArray[i]);
                if (timeArray[i] > crashCheckConfig.threshold) {
                    crashTimeMoreThan3 = false;
                }
            }
            if (crashTimeMoreThan3) {
                reportLaunchCrashTimes(application, timeArray);

                try {
                    // Saves the current apk config plus reported=false, the records as text such
                    // as [1200, 800, 2500] in survive_time, and the launch crash time into
                    // uf_data/apk_lc.info; a failure here is logged and does not change the
                    // decision.
                    File apkLaunchCrashInfoFile = new File(application.getDir("uf_data", Context.MODE_PRIVATE), "apk_lc.info");
                    JSONObject uniJsonObject = new JSONObject(apkConfigJson);
                    uniJsonObject.put("reported", false);
                    uniJsonObject.put("survive_time", Arrays.toString(timeArray));
                    long launchCrashTime = LaunchCrashTimeUtil.getLaunchCrashTime(application);
                    uniJsonObject.put("launch_crash_time", launchCrashTime);
                    boolean writeResult = FileWriteUtil.writeFile(apkLaunchCrashInfoFile.getAbsolutePath(), uniJsonObject.toString());
                    LogUtil.d("LaunchCrashInfo", "writeApkLaunchCrashInfo -> writeString: " + writeResult);
                } catch (Exception e) {
                    if (LogUtil.isDebug) {
                        e.printStackTrace();
                    }
                    LogUtil.e("LaunchCrashInfo", "writeApkLaunchCrashInfo -> e: " + e);
                }
                if (CrashTimeChecker.isCrashTimeExceeded(application)) {
                    crashTimeMoreThan3 = false;
                }
            }
        } else {
            crashTimeMoreThan3 = false;
        }

        // On a launch crash the patch is disabled and both failure markers are set to 3. The patch
        // identity is then written so that the comparison above stops the same patch on later
        // launches, and any so fix version is marked as crashed too.
        if (crashTimeMoreThan3) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: crash time more than 3");
            disableUnifixApkConfig(unifixDir, isMainProcess);
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed", 3);
            ApkInfoUtil.setAppIntField(unifixDir, "application_match_failed_crash_backup", 3);
            ApkInfoUtil.setAppStringField(unifixDir, "new_apk_name", newApkName);
            ApkInfoUtil.setAppStringField(unifixDir, "new_apk_md5", newApkMd5);
            int crashNewApkVersionCode = ApkInfoUtil.getIntField("new_apk_version_code", apkConfigJson, -1);
            ApkInfoUtil.setAppIntField(unifixDir, "new_apk_version_code", crashNewApkVersionCode);
            String crashNewApkVersionName = ApkInfoUtil.getStringField("new_apk_version_name", apkConfigJson, "");
            ApkInfoUtil.setAppStringField(unifixDir, "new_apk_version_name", crashNewApkVersionName);
            ApkInfoUtil.setAppIntField(unifixDir, "old_apk_version_code", oldVersionCode);
            ApkInfoUtil.setAppStringField(unifixDir, "old_apk_version_name", oldVersionName);
            String crashDiffMd5 = ApkInfoUtil.getStringField("diff_md5", apkConfigJson, "");
            ApkInfoUtil.setAppStringField(unifixDir, "diff_md5", crashDiffMd5);
            setSoCrashStatus(application);
            return;
        }
        // Loading order is dex, then resources, then the manifest fix through MfFix from the
        // patched apk, each required before the next; native libraries come last, in soFix.
        boolean dexFix = dexFix(application, directoryResources, unifixDir, apkDir);
        if (!dexFix) {
            return;
        }
        boolean resFix = resFix(application, directoryResources, unifixDir);
        if (!resFix) {
            return;
        }
        long start = System.currentTimeMillis();
        MfFix mfFix = new MfFix(application, context.getClassLoader(), context);
        boolean fix = mfFix.fix(newApkFilePath, unifixDir);
        if (!fix) {
            return;
        }
        LogUtil.i(LOG_TAG, "spend " + (System.currentTimeMillis() - start) + " in fixing androidManifest");
        // application_fix_failed is reset, and the version passed to soFix comes from
        // new_apk_version_code and new_apk_version_name, falling back to -1 and empty.
        ApkInfoUtil.setIntField(unifixDir, "is_unifix", 1);
        ApkInfoUtil.setAppIntField(unifixDir, "application_fix_failed", 0);
        int versionCode = ApkInfoUtil.getIntField("new_apk_version_code", apkConfigJson, -1);
        String versionName = ApkInfoUtil.getStringField("new_apk_version_name", apkConfigJson, "");
        soFix(application, directorySo, soFixedDirPath, unifixDir, versionCode, versionName, removeSoFix, soVersionCode, soVersionName, soCompatible, apkConfigJson, otherInfoStr, isMainProcess);
    }

    /**
     * Loads the chosen native library directory and records fix versions for crash reporting and
     * for the patched code. directorySo is the patched apk's lib folder, or null when called from
     * toSo, in which case only soFixedDirPath is loaded. isUnityProject is non-null here because
     * both callers shown run only after detection succeeded.
     */
    public void soFix(Application application, String directorySo, String soFixedDirPath, String unifixDir, int versionCode, String versionName, boolean removeSoFix, int soVersionCode, String soVersionName, boolean soCompatible, String apkConfigStr, String otherInfoStr, boolean isMainProcess) {
        LogUtil.i(LOG_TAG, "soFix");
        String apkHotFixSoPath = directorySo;
        // channelId comes from the UNIFIX_CHANNEL_ID manifest meta-data; the two combined values
        // built here are only logged.
        String channelId = ApkInfoUtil.getMetaData(application, "UNIFIX_CHANNEL_ID");
        String crashHunterValue = channelId + versionName + "(" + versionCode + ")";
        String soFixCrashHunterValue = channelId + " " + soVersionName + "(" + soVersionCode + ")" + "(isCompatible: " + soCompatible + ")";
        // Class loader from SystemClassLoaderAdder, used for the reflective lookups below so the
        // values land in the classes it loads; when it is null, the crash setting lookup falls
        // back to plain Class.forName.
        ClassLoader cl = SystemClassLoaderAdder.getmCLoader();
        // For Unity projects loading from app_so_uf, the il2cpp libraries are checked first: a
        // compatibility check in the main process and a plain check elsewhere. A null result means
        // no directory passed, so the patched dex is removed from the class loader and nothing
        // more happens. A result equal to directorySo switches loading to the apk's own lib
        // folder.
        if (isUnityProject && soFixedDirPath.contains("app_so_uf")) {
            long start = System.currentTimeMillis();
            String checkIl2cppSo = null;
            if (isMainProcess) {
                checkIl2cppSo = UnityProjectUtil.checkIl2cppSoCompatible(application, directorySo, soFixedDirPath);
            } else {
                checkIl2cppSo = UnityProjectUtil.checkIl2cppSo(application, directorySo, soFixedDirPath);
            }

            LogUtil.d(LOG_TAG, "soFix -> checkIl2cpp time consumption: " + (System.currentTimeMillis() - start));
            LogUtil.d(LOG_TAG, "soFix -> checkedSoPath: " + checkIl2cppSo);
            if (checkIl2cppSo == null) {
                try {
                    SystemClassLoaderAdder.uninstallPatchDex(application.getClassLoader());
                } catch (Throwable e) {
                    LogUtil.e(LOG_TAG, "unity project uninstallPatchDex failed" + e.getMessage());
                }
                LogUtil.d(LOG_TAG, "unity project failed to fix");
                return;
            } else {
                if (checkIl2cppSo.equals(directorySo)) {
                    soFixedDirPath = apkHotFixSoPath;
                }
            }
        }
        LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal crashHunterValue : " + crashHunterValue + " soFixCrashHunterValue: " + soFixCrashHunterValue);
        // Reports channel and hotfix version through CrashHunterSetting.setOnCrashHunter, plus the
        // so fix version and compatibility when a so fix config was used; a reflection failure is
        // logged and loading continues.
        try {
            LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal classloader: " + cl);
            Class cls = cl != null
                    ? Class.forName("com.netease.ntunisdk.unifix_hotfix_library.crash.CrashHunterSetting", true, cl)
                    : Class.forName("com.netease.ntunisdk.unifix_hotfix_library.crash.CrashHunterSetting");
            Method method = cls.getDeclaredMethod("setOnCrashHunter", String.class, String.class);
            method.invoke(null, "hotfix_channel_id", channelId);
            method.invoke(null, "hotfix_version", versionName + "(" + versionCode + ")");
            if (removeSoFix) {
                method.invoke(null, "sofix_version", soVersionName + "(" + soVersionCode + ")");
                method.invoke(null, "sofix_is_compatible", String.valueOf(soCompatible));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.e(LOG_TAG, "tryLoadPatchFilesInternal crashHunter reflect fail : " + throwable.getMessage());
        }
        LogUtil.i(LOG_TAG, "soFix directorySo: " + soFixedDirPath);
        LogUtil.i(LOG_TAG, "soFix originReadySoPath: " + directorySo);
        // SoLoader receives the apk lib folder as a second path only when it differs from the
        // chosen directory; otherwise null is passed, so the same folder is not given twice.
        if (directorySo == null || directorySo.equals(soFixedDirPath)) {
            apkHotFixSoPath = null;
        }
        LogUtil.i(LOG_TAG, "soFix theApkHotFixSoPath: " + apkHotFixSoPath);
        // On success, NATIVE_LIB_DIR is saved as unifix_native_library_dir and becomes
        // nativeLibraryDir for non-Unity apps. ActivityThread's static sPackageManager is replaced
        // by a dynamic IPackageManager proxy whose handler receives the original manager, the
        // package name and that directory. A failure of that replacement is logged and the library
        // load still counts.
        boolean soFix = SoLoader.loadSo(application, soFixedDirPath, apkHotFixSoPath);
        if (soFix) {
            ApkInfoUtil.setAppStringField(unifixDir, "unifix_native_library_dir", SoLoader.NATIVE_LIB_DIR);
            LogUtil.i(LOG_TAG, "soFix isUnityProject: " + isUnityProject);
            if (!isUnityProject) {
                application.getApplicationInfo().nativeLibraryDir = SoLoader.NATIVE_LIB_DIR;
                LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: load so succeed | nativeLibraryDir path : " + application.getApplicationInfo().nativeLibraryDir);
            }
            String packageName = application.getPackageName();
            LogUtil.i("HookPackageManager", "hookPackageManager soPath | packageName : " + SoLoader.NATIVE_LIB_DIR + " | " + packageName);
            try {
                Object sPackageManager = ReflectHelper.getStaticField("android.app.ActivityThread", null, "sPackageManager");
                Class<?> mIPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
                Object mPackageManagerProxy = Proxy.newProxyInstance(mIPackageManagerClass.getClassLoader(), new Class<?>[]{mIPackageManagerClass}, new PackageManagerHandler(sPackageManager, packageName, SoLoader.NATIVE_LIB_DIR));
                // replace PackageManager of ActivityThread
                ReflectHelper.setStaticField("android.app.ActivityThread", "sPackageManager", null, mPackageManagerProxy);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("HookPackageManager", "hookPackageManager: " + e.toString());
            }
            finalSoPath = soFixedDirPath;
            LogUtil.i(LOG_TAG, "soFix finalSoPath: " + finalSoPath);
        } else {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: load so error");
        }
        // Copies static values from UnifixConfigUtil into EngineVersion and SoUpdateFlag as loaded
        // by cl, skipping the engine version when it is empty. The so update fields are written
        // only when soUpdateFlag is set, and the path and running version only for Unity.
        try {
            LogUtil.d(LOG_TAG, "engineVersion: " + UnifixConfigUtil.engineVersion);
            if (TextUtils.isEmpty(UnifixConfigUtil.engineVersion)) {
                LogUtil.d(LOG_TAG, "engineVersion is empty");
            } else {
                Class cls = Class.forName("com.netease.ntunisdk.unifix_hotfix_library.EngineVersion", false, cl);
                Field field = cls.getDeclaredField("engineVersion");
                field.set(null, UnifixConfigUtil.engineVersion);
            }
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            LogUtil.e(LOG_TAG, "record engine version, Exception : " + e.getMessage());
        }
        try {
            Class<?> flagClass = Class.forName("com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag", false, cl);
            if (UnifixConfigUtil.soUpdateFlag) {
                Field soUpdateFlagBool = ShareReflectUtil.findField(flagClass, "soUpdateFlag");
                soUpdateFlagBool.setBoolean(null, true);
                Field soVersionCodeOld = ShareReflectUtil.findField(flagClass, "soVersionCodeOld");
                soVersionCodeOld.setInt(null, UnifixConfigUtil.soVersionCodeOld);
                Field soVersionCodeField = ShareReflectUtil.findField(flagClass, "soVersionCode");
                soVersionCodeField.setInt(null, UnifixConfigUtil.soVersionCode);
            }
            Field newSoPathField = ShareReflectUtil.findField(flagClass, "newSoPath");
            Field unityProjectRunningVerField = ShareReflectUtil.findField(flagClass, "unityProjectRunningVer");
            if (isUnityProject) {
                newSoPathField.set(null, SoLoader.NATIVE_LIB_DIR);
                unityProjectRunningVerField.set(null, String.valueOf(versionCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "record so fix success Exception : " + e.getMessage());
        }
        // Reached whether or not loadSo succeeded; afterwards the main process clears the unifix
        // config on a background thread.
        soFixLoaded = true;
        if (directorySo != null) {
            hasSoFixBase = true;
        }
        if (isMainProcess) {
            new Thread(() -> clearUnifixState(application)).start();
        }
    }

    /**
     * Runs off the launch thread; any exception is only printed.
     */
    private static void clearUnifixState(Application application) {
        try {
            UnifixConfigUtil.clearUnifixConfig(application);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the directory exists and SoLoader reports its libraries loadable for
     * Build.SUPPORTED_ABIS; either failure is logged with its own message.
     */
    public boolean checkSo(String directorySo) {
        String errorMessage;
        File file = new File(directorySo);
        if (!file.exists()) {
            errorMessage = "tryLoadPatchFilesInternal: directorySo is not exist";
        } else {
            boolean canLoad = SoLoader.canLoadNativeLibs(directorySo, Build.SUPPORTED_ABIS);
            if (canLoad) {
                return true;
            }
            errorMessage = "tryLoadPatchFilesInternal: not can load native library";
        }
        LogUtil.w(LOG_TAG, errorMessage);
        return false;
    }

    /**
     * The existence check uses the given path, but canLoadResources is asked only about the
     * application; both must pass.
     */
    public boolean checkRes(Application application, String directoryResources) {
        String errorMessage;
        File file = new File(directoryResources);
        if (!file.exists()) {
            errorMessage = "tryLoadPatchFilesInternal: directoryResources is not exist";
        } else {
            boolean canLoadResources = ResFixUtil.canLoadResources(application);
            if (canLoadResources) {
                return true;
            }
            errorMessage = "tryLoadPatchFilesInternal: not can load resources";
        }
        LogUtil.w(LOG_TAG, errorMessage);
        return false;
    }

    /**
     * Skipped while no so fix version is recorded (soVersionCode 0). Otherwise the launch-crash
     * file content, read from the field set in tryLoadPatchFilesInternal, is passed to
     * LaunchCrashUtil with the records, and errors are logged.
     */
    private void reportLaunchCrashTimes(Application application, int[] timeArray) {
        if (UnifixConfigUtil.soVersionCode == 0) {
            return;
        }
        try {
            JSONObject oldJsonObject = JsonFileUtil.readJsonFile(launchCrashFile);
            LaunchCrashUtil.writeCrashTimes(application, oldJsonObject, timeArray);
        } catch (Exception e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
            LogUtil.w(LOG_TAG, "setSoCrashStatus: -> e: " + e);
        }
    }

    /**
     * Marks the current so fix version as crashed: stores it as crash_so_fix_version_code, removes
     * unifixSoOtherConfig.info and resets the static so fix values. The config write must come
     * before the reset, since it reads soVersionCode; with soVersionCode 0 nothing happens.
     */
    public void setSoCrashStatus(Application application) {
        if (UnifixConfigUtil.soVersionCode == 0) {
            return;
        }
        UnifixConfigUtil.putConfig(application, "crash_so_fix_version_code", UnifixConfigUtil.soVersionCode);
        HashSet<String> soFixNeedRemove = new HashSet<>();
        soFixNeedRemove.add("unifixSoOtherConfig.info");
        UnifixConfigUtil.removeFiles(application, soFixNeedRemove);
        UnifixConfigUtil.soUpdateFlag = false;
        UnifixConfigUtil.soVersionCode = 0;
        UnifixConfigUtil.soVersionCodeOld = 0;
        UnifixConfigUtil.engineVersion = null;
    }

    /**
     * So-only path. It applies the same launch-crash check as the full apk path, but with no
     * patched apk to disable, only the so fix is marked as crashed. Otherwise it needs a so fix
     * config with so_fix_flag 1 and all five fields; a missing field is logged and nothing is
     * loaded.
     */
    public void toSo(Application application, String apkHotFixSoPath, boolean isMainProcess) {
        LogUtil.i(LOG_TAG, "toSo");
        int[] timeArray;
        if (isMainProcess) {
            timeArray = AppTimeRecorder.getInstance(null).getRecords();
        } else {
            timeArray = new int[0];
        }
        boolean crashTimeMoreThan3 = true;
        if (timeArray.length >= crashCheckConfig.count) {
            for (int i = 0; i < crashCheckConfig.count; i++) {
                LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal timeArray" + i + " : " + timeArray[i]);
                if (timeArray[i] > crashCheckConfig.threshold) {
                    crashTimeMoreThan3 = false;
                }
            }
            if (crashTimeMoreThan3) {
                reportLaunchCrashTimes(application, timeArray);
                // The crash result is kept only while CrashTimeChecker.isCrashTimeExceeded is
                // false, matching the full path.
                crashTimeMoreThan3 = !CrashTimeChecker.isCrashTimeExceeded(application);
            }
        } else {
            crashTimeMoreThan3 = false;
        }

        if (crashTimeMoreThan3) {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: crash time more than 3");
            setSoCrashStatus(application);
            return;
        }
        JSONObject jsonObject = UnifixConfigUtil.getSoFixConfig(application);
        int soVersionCode = 0;
        String soVersionName = "";
        int versionCode = 0;
        String versionName = "";
        boolean compatible = false;
        if (jsonObject != null) {
            int soFixFlag = jsonObject.optInt("so_fix_flag");
            if (soFixFlag == 1) {
                try {
                    soVersionCode = jsonObject.getInt("so_version_code");
                    soVersionName = jsonObject.getString("so_version_name");
                    versionCode = jsonObject.getInt("full_fix_apk_version_code");
                    versionName = jsonObject.getString("full_fix_apk_version_name");
                    compatible = jsonObject.getBoolean("compatible");
                    // The parent of the so directory serves as both data and apk directory while
                    // loading dex from the installed apk's own path. soFix then loads the
                    // libraries with no apk lib folder and null config strings.
                    String soFlagFilePath = new File(apkHotFixSoPath).getParentFile().getAbsolutePath();
                    boolean dexFix = dexFix(application, application.getPackageResourcePath(), soFlagFilePath, soFlagFilePath);
                    if (!dexFix) {
                        return;
                    }
                    soFix(application, null, apkHotFixSoPath, soFlagFilePath, versionCode, versionName, true, soVersionCode, soVersionName, compatible, null, null, isMainProcess);
                } catch (JSONException e) {
                    LogUtil.e(LOG_TAG, "getSoFixInfo Exception: " + e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * Thin wrapper over DexFixUtil.loadDex that logs the outcome; callers stop the attempt on
     * false.
     */
    public boolean dexFix(Application application, String directoryResources, String dataPath, String apkDir) {
        boolean loaded = DexFixUtil.loadDex(application, directoryResources, dataPath, apkDir);
        if (loaded) {
            LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: load dex succeed");
            return true;
        } else {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: load dex error");
            return false;
        }
    }

    /**
     * Thin wrapper over ResFixUtil.loadResources that logs the outcome; a false result stops
     * tryLoadPatchFilesInternal before the manifest fix.
     */
    public boolean resFix(Application application, String directoryResources, String dataPath) {
        boolean loaded = ResFixUtil.loadResources(application, directoryResources, dataPath);
        if (loaded) {
            LogUtil.i(LOG_TAG, "tryLoadPatchFilesInternal: load resources succeed");
            return true;
        } else {
            LogUtil.w(LOG_TAG, "tryLoadPatchFilesInternal: load resources error");
            return false;
        }
    }

    /**
     * Only the main process turns off allow_unifix here; a write error is logged rather than
     * thrown.
     */
    private static void disableUnifixApkConfig(String unifixDir, boolean isMainProcess) {
        if (isMainProcess) {
            try {
                ApkInfoUtil.setIntField(unifixDir, "allow_unifix", 0);
            } catch (Exception e) {
                if (LogUtil.isDebug) {
                    e.printStackTrace();
                }
                LogUtil.e(LOG_TAG, "disableUnifixApkConfig -> e: " + e);
            }
        }
    }

    private static boolean matchCrashTimeMoreThan3VerInfo(String unifixDir, String apkConfigJson, Application application) {
        String appInfoStr = ApkInfoUtil.readTextFile(unifixDir + File.separator + "unifixApplication.info");
        LogUtil.i(LOG_TAG, "matchCrashTimeMoreThan3VerInfo dir | uniInfoStr | appInfoStr : " + unifixDir + " | " + apkConfigJson + " | " + appInfoStr);
        String appNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", appInfoStr, "");
        String appInfoStrNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", appInfoStr, "");
        int appNewApkVersionCode = ApkInfoUtil.getIntField("new_apk_version_code", appInfoStr, -1);
        String appNewApkVersionName = ApkInfoUtil.getStringField("new_apk_version_name", appInfoStr, "");
        int appOldApkVersionCode = ApkInfoUtil.getIntField("old_apk_version_code", appInfoStr, -1);
        String appOldApkVersionName = ApkInfoUtil.getStringField("old_apk_version_name", appInfoStr, "");
        String appDiffMd5 = ApkInfoUtil.getStringField("diff_md5", appInfoStr, "");
        String newApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", apkConfigJson, "");
        String apkConfigNewApkMd5 = ApkInfoUtil.getStringField("new_apk_md5", apkConfigJson, "");
        int newApkVersionCode = ApkInfoUtil.getIntField("new_apk_version_code", apkConfigJson, -1);
        String newApkVersionName = ApkInfoUtil.getStringField("new_apk_version_name", apkConfigJson, "");
        int oldApkVersionCode = ApkInfoUtil.getVersionCode(application);
        String oldApkVersionName = ApkInfoUtil.getVersionName(application);
        String configDiffMd5 = ApkInfoUtil.getStringField("diff_md5", apkConfigJson, "");
        return allInfoEqual(
                appNewApkMd5,
                newApkMd5,
                appInfoStrNewApkMd5,
                apkConfigNewApkMd5,
                String.valueOf(appNewApkVersionCode),
                String.valueOf(newApkVersionCode),
                appNewApkVersionName,
                newApkVersionName,
                String.valueOf(appOldApkVersionCode),
                String.valueOf(oldApkVersionCode),
                appOldApkVersionName,
                oldApkVersionName,
                appDiffMd5,
                configDiffMd5);
    }

    /**
     * Compares seven consecutive pairs, str1 with str2, str3 with str4, up to str13 with str14,
     * returning false at the first unequal pair and true only if all match.
     */
    private static boolean allInfoEqual(String str1, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9, String str10, String str11, String str12, String str13, String str14) {
        if (!str1.equals(str2)) return false;
        if (!str3.equals(str4)) return false;
        if (!str5.equals(str6)) return false;
        if (!str7.equals(str8)) return false;
        if (!str9.equals(str10)) return false;
        if (!str11.equals(str12)) return false;
        if (!str13.equals(str14)) return false;
        return true;
    }

    /**
     * Deletes the whole private uf directory; called on a background thread when the config is
     * rolled back.
     */
    private static void clearUfDir(Application application) {
        File dataUfDir = application.getDir("uf", Context.MODE_PRIVATE);
        JsonFileUtil.deleteDir(dataUfDir);
    }

    /**
     * Stores Build.SUPPORTED_ABIS in device order as a JSON array under the abis config key.
     */
    private void writeSupportedAbis(Application application) {
        JSONArray supportedAbisArray = new JSONArray();
        for (String supportedAbi : Build.SUPPORTED_ABIS) {
            supportedAbisArray.put(supportedAbi);
        }
        UnifixConfigUtil.putConfig(application, "abis", supportedAbisArray);
    }

}
