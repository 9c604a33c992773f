/*
 * Callback through which a loaded user Profile is handed to the caller in one onProfileLoaded
 * call.
 */
package com.netease.cloudmusic.minisdkbase

import com.netease.cloudmusic.minisdkbase.user.bean.Profile

interface ProfileCallback {
    /**
     * 用户信息回调
     * @param profile 用户信息
     */
    fun onProfileLoaded(profile: Profile)
}
