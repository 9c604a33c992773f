/*
 * Maps a theme code to its config: null and LIGHT give THEME_LIGHT, DARK gives THEME_DARK, and any
 * other code falls back to THEME_LIGHT.
 */
package com.netease.cloudmusic.miniui.utils

import com.netease.cloudmusic.miniui.constant.SDKTheme
import com.netease.cloudmusic.miniui.constant.SDKThemeConfig

internal object ThemeUtils {
    fun toThemeConfig(themeCode: Int?) :SDKThemeConfig {
        return when {
            themeCode == null || themeCode == SDKTheme.LIGHT -> SDKThemeConfig.THEME_LIGHT
            themeCode == SDKTheme.DARK -> SDKThemeConfig.THEME_DARK
            else -> SDKThemeConfig.THEME_LIGHT
        }
    }
}
