/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base.utils): string checks for
 * configuration values.
 */
package com.netease.ntunisdk.base.utils;

public class StrUtil {
    /** The value without the surrounding blanks and the control characters inside it. */
    public static String validate(String value) {
        return value == null ? null : value.replaceAll("\\p{Cntrl}", "").trim();
    }
}
