/*
 * Holds the signed-in user's profile in memory, mirrored as JSON in CMSharedPreferences under
 * KEY_PROFILE, and answers membership questions from its vipDetail entries. The init block
 * restores the saved profile the first time the object is used. updateProfile and
 * updateProfileByJson replace both copies and then notify the registered ProfileCallback
 * listeners. Membership checks match entry type codes against VipType values, and the per-device
 * checks choose which type to test from the OS name that OAuthConst.getDeviceInfo reports.
 */
package com.netease.cloudmusic.minisdkbase.user

import com.google.gson.Gson
import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.minisdkbase.IotOsType
import com.netease.cloudmusic.minisdkbase.ProfileCallback
import com.netease.cloudmusic.minisdkbase.VipType
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.user.bean.Profile
import com.netease.cloudmusic.minisdkbase.user.bean.VipOpenDetailDto
import org.json.JSONException

object Session {
    const val KEY_PROFILE = "userInfo"
    private const val TAG = "Session"

    /**
     * These listeners are told about every non-null profile update, and addProfileChangeListener
     * keeps duplicates out by equality.
     */
    var profileCallbacks = mutableListOf<ProfileCallback>()

    private var profile: Profile? = null

    // Restore the cached profile saved by a previous update
    init {
        val profileJson = CMSharedPreferences.getString(KEY_PROFILE)
        if (profileJson != null) {
            profile = Gson().fromJson(profileJson, Profile::class.java)
        }
    }

    fun getProfile(): Profile? {
        return this.profile
    }

    /**
     * Changes only the in-memory copy: the stored JSON is left as it was and no listener is
     * notified.
     */
    fun setProfile(value: Profile?) {
        profile = value
    }

    fun getUserId(): String? {
        return profile?.id
    }

    //是否是VIP
    @Throws(JSONException::class)
    fun isVip(): Boolean {
        // A user counts as VIP when the current device type has its own membership, or when the
        // account holds S_VIP, which is checked whatever the device.
        return isSingleTerminalVip() || isSVip()
    }

    /**
     * 是否是黑胶VIP
     */
    fun isBlackVip(): Boolean {
        // One entry typed MUSIC_PACKAGE or BLACK_VIP is enough, and its expireTime is not examined
        // here.
        val result = profile?.vipDetail?.filter {
            it.type == VipType.MUSIC_PACKAGE.getType() ||
                    it.type == VipType.BLACK_VIP.getType()
        }
        val resultBoolean = !(result == null || result.isEmpty())
        MiniSDKLogUtils.i(TAG, "isBlackVip = $resultBoolean")
        return resultBoolean
    }

    /**
     * 车载VIP
     */
    fun isCarVip(): Boolean {
        return isVipTypeVip(VipType.IOT_CAR_VIP)
    }

    /**
     * 车载VIP过期时间
     */
    fun carVipExpireTime(): Long {
        return vipTypeExpireTime(VipType.IOT_CAR_VIP)
    }

    /**
     * 智能音箱VIP
     */
    fun isSoundBoxVip(): Boolean {
        return isVipTypeVip(VipType.IOT_SOUND_BOX_VIP)
    }

    /**
     * 智能音箱VIP过期时间
     */
    fun soundBoxVipExpireTime(): Long {
        return vipTypeExpireTime(VipType.IOT_SOUND_BOX_VIP)
    }

    /**
     * tv vip
     */
    fun isTvVip(): Boolean {
        return isVipTypeVip(VipType.IOT_TV_VIP)
    }

    /**
     * tv vip过期时间
     */
    fun tvVipExpireTime(): Long {
        return vipTypeExpireTime(VipType.IOT_TV_VIP)
    }

    /**
     * 手表vip
     */
    fun isWatchVip(): Boolean {
        return isVipTypeVip(VipType.IOT_WATCH_VIP)
    }

    /**
     * 手表vip过期时间
     */
    fun watchVipExpireTime(): Long {
        return vipTypeExpireTime(VipType.IOT_WATCH_VIP)
    }

    /**
     * 是否是svip
     */
    fun isSVip(): Boolean {
        return isVipTypeVip(VipType.S_VIP)
    }

    /**
     * svip过期时间
     */
    fun svipExpireTime(): Long {
        return vipTypeExpireTime(VipType.S_VIP)
    }

    /**
     * 各个单终端是否是vip
     */
    @Throws(JSONException::class)
    fun isSingleTerminalVip(): Boolean {
        // A null device info, a null OS or an unrecognised OS name all fall to the empty else
        // branch, so the result stays false.
        var currentVip = false
        val os = OAuthConst.getDeviceInfo()?.os
        MiniSDKLogUtils.i(TAG, "isSingleTerminalVip os = $os")
        // Each branch compares against the name string that IotOsType returns for that device
        // family.
        when (os) {
            //车机
            IotOsType.IOT_CAR_OS.getOsName() -> {
                currentVip = isCarVip()
            }
            //手表
            IotOsType.IOT_WATCH_OS.getOsName() -> {
                currentVip = isWatchVip()
            }
            //tv
            IotOsType.IOT_TV_OS.getOsName() -> {
                currentVip = isTvVip()
            }
            //智能音箱
            IotOsType.IOT_SOUND_BOX_OS.getOsName() -> {
                currentVip = isSoundBoxVip()
            }
            IotOsType.IOT_ANDROID_OS.getOsName() -> {
                currentVip = isBlackVip()
            }
            else -> {

            }
        }
        return currentVip
    }

    /**
     * 获取各个单终端过期时间
     */
    @Throws(JSONException::class)
    fun singleTerminalExpireTime(): Long {
        // Uses the same OS dispatch as isSingleTerminalVip, so an unrecognised OS leaves the
        // result at 0.
        var currentExpireTime = 0L
        val os = OAuthConst.getDeviceInfo()?.os
        MiniSDKLogUtils.i(TAG, "singleTerminalExpireTime os = $os")
        when (os) {
            //车机
            IotOsType.IOT_CAR_OS.getOsName() -> {
                currentExpireTime = carVipExpireTime()
            }
            //手表
            IotOsType.IOT_WATCH_OS.getOsName() -> {
                currentExpireTime = watchVipExpireTime()
            }
            //tv
            IotOsType.IOT_TV_OS.getOsName() -> {
                currentExpireTime = tvVipExpireTime()
            }
            //智能音箱
            IotOsType.IOT_SOUND_BOX_OS.getOsName() -> {
                currentExpireTime = soundBoxVipExpireTime()
            }
            IotOsType.IOT_ANDROID_OS.getOsName() -> {
                currentExpireTime = blackVipExpireTime()
            }
            else -> {

            }
        }
        return currentExpireTime
    }

    /**
     * 是绑定单终端还是s会员
     */
    @Throws(JSONException::class)
    fun expireTime(): Long {
        // Example: on a car device whose car entry expires at 1700, this returns 1700. With no car
        // entry or a non-positive time it returns the S_VIP expiry, which is itself 0 when that is
        // absent too.
        val singleTerminalExpireTime = singleTerminalExpireTime()
        return if (singleTerminalExpireTime > 0) {
            return singleTerminalExpireTime
        } else {
            svipExpireTime()
        }
    }

    /**
     * 黑金vip到期时间
     */
    fun blackVipExpireTime(): Long {
        // A positive BLACK_VIP expiry takes priority, then a positive MUSIC_PACKAGE expiry, and 0
        // otherwise. Only the first entry of each type is read.
        val blackVipExpireTime =
            profile?.vipDetail?.firstOrNull { it.type == VipType.BLACK_VIP.getType() }?.expireTime
        if (blackVipExpireTime != null && blackVipExpireTime > 0) {
            return blackVipExpireTime
        }
        val musicPackageExpireTime =
            profile?.vipDetail?.firstOrNull { it.type == VipType.MUSIC_PACKAGE.getType() }?.expireTime
        if (musicPackageExpireTime != null && musicPackageExpireTime > 0) {
            return musicPackageExpireTime
        }
        return 0L
    }

    fun addProfileChangeListener(listener: ProfileCallback) {
        // If an equal listener is already registered, the call returns early and registering the
        // same listener again changes nothing.
        profileCallbacks.forEach {
            if (it == listener) {
                return
            }
        }
        profileCallbacks.add(listener)
    }


    fun removeProfileChangeListener(listener: ProfileCallback) {
        // Removes every equal entry rather than stopping at the first one.
        val iterator = profileCallbacks.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() == listener) {
                iterator.remove()
            }
        }
    }

    fun updateProfile(newProfile: Profile?) {
        profile = newProfile
        // A null profile stores null, and listeners are then skipped because notifyProfileUpdate
        // ignores null.
        CMSharedPreferences.putString(
            KEY_PROFILE,
            if (newProfile != null) newProfile.toJson() else null
        )
        notifyProfileUpdate(newProfile)
    }

    fun updateProfileByJson(newProfileJson: String?) {
        // The memory copy is parsed from the JSON, while the store keeps the caller's raw string
        // unchanged.
        val profile = if (newProfileJson != null) {
            Gson().fromJson(newProfileJson, Profile::class.java)
        } else {
            null
        }
        this.profile = profile
        CMSharedPreferences.putString(KEY_PROFILE, newProfileJson)
        // getProfile returns the value that was just parsed above, so listeners receive the same
        // object that is held in memory.
        notifyProfileUpdate(getProfile())
    }

    /**
     * Callbacks run synchronously in registration order and must not add or remove listeners,
     * since the list is iterated directly. A null profile reaches no listener.
     */
    fun notifyProfileUpdate(newProfile: Profile?) {
        newProfile ?: return
        profileCallbacks.forEach { profileCallBack ->
            profileCallBack.onProfileLoaded(newProfile)
        }
    }

    private fun isVipTypeVip(vipType: VipType): Boolean {
        // Reads the field once into a local so that the null checks and the filter all use the
        // same profile.
        val profile = profile
        val vipDetail = profile?.vipDetail
        val result = if (vipDetail == null || profile == null) {
            null
        } else {
            vipDetail.filter {
                it.type == vipType.getType()
            }
        }
        val resultBoolean = !(result == null || result.isEmpty())
        MiniSDKLogUtils.i(TAG, "isVipTypeVip vipType = ${vipType.getType()}, result = $resultBoolean")
        return resultBoolean
    }

    private fun vipTypeExpireTime(vipType: VipType): Long {
        // Only the first entry of the given type is read. A missing entry, a null expireTime or a
        // non-positive value all come out as 0; for example, an expireTime of -5 returns 0.
        val result =
            profile?.vipDetail?.firstOrNull { it.type == vipType.getType() }?.expireTime ?: 0L
        var expireTime = 0L
        if (result > 0) {
            expireTime = result
        }
        MiniSDKLogUtils.i(TAG, "vipTypeExpireTime vipType = ${vipType.getType()}, result = $expireTime")
        return expireTime
    }
}
