package com.netease.cloudmusic.mini.common

/**
 * Returning false lets the native back handling run.
 */
interface OnBackPressCallback {
    /**
     * if the page should handle itself, such as show a tip, then intercept it, or return false
     * @return if true, will intercept the on back pressed in native
     */
    fun onBackPressed(): Boolean
}
