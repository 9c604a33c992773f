/*
 * Holds fixed build constants for this package: release build type, debug off, and package name.
 */
package com.netease.cloudmusic.core.webview;

/** @noinspection all*/
public final class WebViewBuildConfig {
    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "com.netease.cloudmusic.core.webview";
}
