/*
 * Maps each IoT device kind to the OS name string that getOsName returns, for example "andrcar"
 * for the car OS.
 */
package com.netease.cloudmusic.minisdkbase

/**
 * 封装各IOT系统OS字段
 */
enum class IotOsType(private val osName: String) {
    /**
     * 元服os
     */
    IOT_ANDROID_OS("android"),

    /**
     * 车机os
     */
    IOT_CAR_OS("andrcar"),

    /**
     * 手环os
     */
    IOT_WATCH_OS("andrwatch"),

    /**
     * 电视os
     */
    IOT_TV_OS("andrtv"),

    /**
     * 音箱os
     */
    IOT_SOUND_BOX_OS("soundbox"),
    ;

    fun getOsName():String {
        return osName
    }
}
