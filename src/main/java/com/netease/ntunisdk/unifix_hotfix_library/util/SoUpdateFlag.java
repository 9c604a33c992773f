/*
 * Plain static fields that share their names with UnifixConfigUtil's so state, plus the new so
 * path and the running Unity project version.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

/** The so patch of the running launch, set by the loader through the patch class loader. */
public class SoUpdateFlag {
    public static boolean soUpdateFlag;
    public static int soVersionCodeOld;
    public static int soVersionCode;
    public static String newSoPath;
    public static String unityProjectRunningVer;
}
