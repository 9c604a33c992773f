/*
 * Token expiry checks against the stored key_expire_time, which is compared with
 * currentTimeMillis. A missing value reads as 0, so the token counts as already expired and the
 * early check returns false.
 */
package com.netease.cloudmusic.minisdkbase.utils

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences

object TokenCheckUtils {
    private const val TAG = "DateCheckUtils"
    /**
     * One day in milliseconds, 86,400,000, which fits in an Int.
     */
    private const val ACCESS_TOKEN_EXPIRE_TIME = 24 * 60 * 60 * 1000
    /**
     * 判断当前Token是否过期
     */
    fun isTokenExpire(): Boolean {
        val expireTime = CMSharedPreferences.getLong("key_expire_time", 0L)
        val systemTime = System.currentTimeMillis()
        MiniSDKLogUtils.i(TAG, "refreshToken expireTime = $expireTime, systemTime = $systemTime")
        return expireTime < systemTime
    }

    /**
     * 提前一天判断当前Token是否过期
     */
    fun isTokenExpireBefore(): Boolean {
        val expireTime = CMSharedPreferences.getLong("key_expire_time", 0L)
        val preExpireTime = expireTime - ACCESS_TOKEN_EXPIRE_TIME
        val systemTime = System.currentTimeMillis()
        MiniSDKLogUtils.i(TAG, "refreshToken preExpireTime = $preExpireTime, expireTime = $expireTime, systemTime = $systemTime")
        // True only in the last day before expiry: with expireTime 1,000,000,000 the window runs
        // from 913,600,000 to 999,999,999, and an already expired token gives false.
        return preExpireTime <= systemTime && systemTime < expireTime
    }
}
