/*
 * fix reads the activity declarations of the patch APK and of the installed package. It loads each
 * activity only the patch declares through the patch class loader, then writes their names as a
 * JSON array to unifixManifest.info in unifixDir. A missing class makes Class.forName throw, so
 * the whole fix returns false and no file is written.
 */
package com.netease.ntunisdk.unifix_hotfix_library.mffix;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.netease.ntunisdk.unifix_hotfix_library.util.FileWriteUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import org.json.JSONArray;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The manifest part of a full patch: reads the patched APK's activities, checks that the patch
 * class loader has each one the installed manifest lacks, and records those in
 * unifixManifest.info for the patched code to start.
 */
public class MfFix {
    private final Application application;
    private final ClassLoader classLoader;
    private final Context context;

    public MfFix(Application application, ClassLoader classLoader, Context context) {
        this.application = application;
        this.classLoader = classLoader;
        this.context = context;
    }

    public boolean fix(String apkPath, String unifixDir) {
        try {
            PackageManager pm = context.getPackageManager();
            // Null when the archive cannot be parsed.
            PackageInfo patch = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (patch == null) {
                LogUtil.w("MfFix", "fix: cannot read the manifest of " + apkPath);
                return false;
            }
            Set<String> installed = new HashSet<>();
            ActivityInfo[] own = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // activities is null for a package that declares none; the loop guard covers that
            // case.
            for (int i = 0; own != null && i < own.length; i++) {
                installed.add(own[i].name);
            }
            JSONArray added = new JSONArray();
            for (int i = 0; patch.activities != null && i < patch.activities.length; i++) {
                String name = patch.activities[i].name;
                if (!installed.contains(name)) {
                    // initialize=false only checks that the class resolves, without running its
                    // static initializers.
                    Class.forName(name, false, classLoader);
                    added.put(name);
                }
            }
            // When the patch adds no activity, "[]" is still written; the result is whether the
            // write succeeded.
            return FileWriteUtil.writeFile(new File(unifixDir, "unifixManifest.info").getAbsolutePath(), added.toString());
        } catch (Exception e) {
            LogUtil.e("MfFix", "fix -> e: " + e);
            return false;
        }
    }
}
