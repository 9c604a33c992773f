/*
 * Holds nothing but a private constructor, so it cannot be instantiated.
 */
package com.netease.ntunisdk.atr;

public final class AppTimeUtils {
    private AppTimeUtils() {
    }   // no instances please
}
