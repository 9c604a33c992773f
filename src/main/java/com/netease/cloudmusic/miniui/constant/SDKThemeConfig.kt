/*
 * Pairs each SDKTheme code with a lowercase theme name.
 */
package com.netease.cloudmusic.miniui.constant

enum class SDKThemeConfig(
    val themeCode: Int,
    val themeDesc: String
) {
    THEME_LIGHT(SDKTheme.LIGHT, "light"),
    THEME_DARK(SDKTheme.DARK, "dark")
}
