/*
 * Integer codes for the light and dark SDK themes.
 */
package com.netease.cloudmusic.miniui.constant

object SDKTheme {
    const val LIGHT = 100
    const val DARK = 200
}
