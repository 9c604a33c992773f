/*
 * Holds the application Context set by attachApplication; calling getAppContext before that throws
 * UninitializedPropertyAccessException.
 */
package com.netease.cloudmusic.mini.common

import android.content.Context
import kotlin.jvm.JvmStatic

object MiniSDKContext {
    private lateinit var mAppContext: Context
    @JvmStatic
    fun getAppContext(): Context = mAppContext

    fun attachApplication(context: Context) {
        this.mAppContext = context
    }
}
