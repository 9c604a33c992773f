/*
 * Stand-in for the unifix SDK's dir helper (com.netease.ntunisdk.unifix), a separate SDK that is
 * not here: the folder the hot-fix loader keeps the staged patch's info files in (app_uf/unifix).
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import java.io.File;

public class UniFixUtils {
    public static String getDir(Context context) {
        return context.getDir("uf", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "unifix";
    }
}
