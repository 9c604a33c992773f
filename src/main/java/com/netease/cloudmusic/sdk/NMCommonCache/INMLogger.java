/*
 * Implemented by the app to receive each native log line as a numeric level plus its text.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

/**
 * Receives the native cache's log lines (NMVirtualFileManager.SetLoggerCallback).
 */
public interface INMLogger {
    void log(int level, String content);
}
