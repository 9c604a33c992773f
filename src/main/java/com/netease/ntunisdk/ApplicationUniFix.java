/*
 * Hooks the unifix channel into app startup by registering an activity lifecycle listener when the
 * base context is attached. The private helpers probe the runtime: the device ABIs, whether two
 * native libraries sit in a directory recorded in a unifix info file, whether that directory name
 * targets x86, and a config flag. getNativeLibraryPath reads the info file lazily and caches the
 * directory for later helper calls.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.unifix.listener.ActivityLifecycleListener;
import com.netease.ntunisdk.unifix.util.UniFixInfoUtils;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import java.io.File;
import java.util.Arrays;

public class ApplicationUniFix extends SdkApplication {
    private static final String TAG = "ApplicationUniFix";

    private static final String CHANNEL = "channel_unifix";

    private static final String ANDROID_HANDLER_SO = "libAndroidCrashHandler.so";
    private static final String LAG_HUNTER_SO = "liblagHunter.so";

    public ApplicationUniFix(Context mContext) {
        super(mContext);
    }

    public String getChannel() {
        return CHANNEL;
    }

    public void handleOnApplicationAttachBaseContext(Context mContext, Application mCurrentApp) {
        Log.i(TAG, "handleOnApplicationAttachBaseContext: ");

        // Registration happens in the two-argument attach hook. The one-argument override below
        // only delegates to the superclass.
        ActivityLifecycleListener.registerActivityLifecycleListener(mCurrentApp);
    }

    @Override
    public void handleOnApplicationAttachBaseContext(Context mContext) {
        super.handleOnApplicationAttachBaseContext(mContext);
    }

    private boolean isX86Equipment() {
        String[] abis = Build.SUPPORTED_ABIS;
        Log.i(TAG, "isX86Equipment abis = " + Arrays.toString(abis));
        // Any ABI containing x86 counts, so x86_64 also returns true.
        for (String abi : abis) {
            if (abi.contains("x86")) {
                return true;
            }
        }
        return false;
    }

    private boolean isHasMustSo(Context mContext) {
        boolean isHasHander = false, isHasLag = false;
        String nativeLibraryDir = getNativeLibraryPath(mContext);
        Log.i(TAG, "isHasMustSo dir : " + nativeLibraryDir);
        if (TextUtils.isEmpty(nativeLibraryDir)) {
            return false;
        }

        File dir = new File(nativeLibraryDir);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Both libraries must be present as regular files directly in the directory. If either
            // one is missing, or the path is not a directory, the result is false.
            for (File file : files) {
                if (file.isFile() && file.getName().equals(LAG_HUNTER_SO)) {
                    isHasLag = true;
                } else if (file.isFile() && file.getName().equals(ANDROID_HANDLER_SO)) {
                    isHasHander = true;
                }
            }
            if (isHasLag && isHasHander) {
                return true;
            }
        }
        return false;
    }

    private boolean isApkNoX86So(Context mContext) {
        String nativeLibraryPath = getNativeLibraryPath(mContext);

        if (TextUtils.isEmpty(nativeLibraryPath)) {
            return true;
        } else {
            // Takes the last path segment. For example, /data/app/pkg/lib/x86_64 gives x86_64 and
            // returns false, while a path ending in arm64 returns true; no recorded path also
            // returns true.
            String versionDir = nativeLibraryPath.substring(nativeLibraryPath.lastIndexOf(File.separator) + 1);

            return !versionDir.contains("x86");
        }
    }

    private String nativeLibPath;

    private String getNativeLibraryPath(Context mContext) {
        // The cache is filled only when the info file has content. A missing or empty file leaves
        // nativeLibPath null, so the file is read again on the next call. A file without the key
        // caches an empty string, which callers treat as no path.
        if (nativeLibPath == null) {
            String filePath = UniFixUtils.getDir(mContext) + File.separator + "unifixApplication.info";
            String interceptInfoStr = UniFixInfoUtils.readFile(filePath);
            if (!TextUtils.isEmpty(interceptInfoStr)) {
                nativeLibPath = UniFixInfoUtils.getJsonString("unifix_native_library_dir", interceptInfoStr, "");
            }
        }

        Log.i(TAG, "getNativeLibraryPath: " + nativeLibPath);
        return nativeLibPath;
    }

    /**
     * 是否开启unifix功能
     */
    private boolean isUnifix(Context mContext) {
        String uniFixConfigInfoStr = UniFixInfoUtils.getUniFixConfigInfo(mContext);
        int isUnifix = 0;

        if (!TextUtils.isEmpty(uniFixConfigInfoStr)) {
            isUnifix = UniFixInfoUtils.getJsonInt("is_unifix", uniFixConfigInfoStr, 0);
        }

        Log.i(TAG, "isUnifix uniFixConfigInfoStr | isUnifix : " + uniFixConfigInfoStr + " | " + isUnifix);
        // Only a value of exactly 1 enables unifix. A missing config or key gives 0, and any other
        // number also returns false.
        return isUnifix == 1;
    }

}
