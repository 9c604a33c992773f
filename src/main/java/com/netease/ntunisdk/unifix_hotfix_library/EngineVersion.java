/*
 * A shared static slot that stays null until something assigns it.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

/** The engine version of the running so patch, set by the loader through the patch class loader. */
public class EngineVersion {
    public static String engineVersion;
}
