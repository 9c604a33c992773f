/*
 * Stand-in for the unifix SDK's patch shell (com.netease.ntunisdk.unifix), a separate SDK that is
 * not here: tells whether the hot-fix loader applied a full patch in this launch (is_unifix 1 in
 * the staged config) and which.
 */
package com.netease.ntunisdk.unifix.shell;

import android.app.Application;

import com.netease.ntunisdk.unifix.util.UniFixInfoUtils;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import java.io.File;

public class UnifixShell {
    private static final UnifixShell INSTANCE = new UnifixShell();
    private String config = "";

    public static UnifixShell getInstance() {
        return INSTANCE;
    }

    public boolean hasPatch(Application app) {
        config = UniFixInfoUtils.getUniFixConfigInfo(app);
        return UniFixInfoUtils.getJsonInt("is_unifix", config, 0) == 1 && new File(getPatchApkPath(app)).isFile();
    }

    public String getPatchApkPath(Application app) {
        return UniFixUtils.getDir(app) + File.separator + UniFixInfoUtils.getJsonString("new_apk_md5", config, "")
                + File.separator + UniFixInfoUtils.getJsonString("new_apk_name", config, "");
    }

    public String getVersionName() {
        return UniFixInfoUtils.getJsonString("new_apk_version_name", config, "");
    }

    public int getVersionCode() {
        return UniFixInfoUtils.getJsonInt("new_apk_version_code", config, 0);
    }
}
