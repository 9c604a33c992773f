/*
 * Holds a device's identity fields for the SDK. Callers fill a Builder through chained setters,
 * build() copies those values into a DeviceInfo, and toJson() serializes them under fixed keys.
 * Every builder field starts as an empty string, so an unset field is sent as an empty string
 * rather than omitted. The OS version never comes from the builder: it is read from
 * DeviceUtils.systemVersion when DeviceInfo is constructed, and it is the only field that module
 * code can reassign afterwards.
 */
package com.netease.cloudmusic.minisdkbase.config

import com.netease.cloudmusic.minisdkbase.utils.DeviceUtils
import org.json.JSONObject

/**
 * 设备信息
 */
class DeviceInfo private constructor(builder: Builder) {

    /**
     * 渠道
     */
    val channel = builder.channel

    /**
     * 设备唯一id
     */
    val deviceId = builder.deviceId

    /**
     * 设备类型
     */
    val deviceType = builder.deviceType

    /**
     * app版本
     */
    val appVer = builder.appVer

    /**
     * 操作系统
     */
    val os = builder.os

    /**
     * 系统版本
     */
    internal var osVer: String = DeviceUtils.systemVersion

    /**
     * 设备厂商
     */
    val brand = builder.brand

    /**
     * 设备型号
     */
    val model = builder.model

    /**
     * 客户端的ip
     */
    val clientIp = builder.clientIp

    /**
     * 转换成json对象
     */
    fun toJson(): JSONObject {
        // A new JSONObject is built on each call, so a reassigned osVer shows up in the next
        // result; keys match the property names.
        val result = JSONObject()
        result.put("channel", channel)
        result.put("deviceId", deviceId)
        result.put("deviceType", deviceType)
        result.put("appVer", appVer)
        result.put("os", os)
        // This is the value read from DeviceUtils at construction unless module code has changed
        // it since.
        result.put("osVer", osVer)
        result.put("brand", brand)
        result.put("model", model)
        result.put("clientIp", clientIp)
        return result
    }


    /**
     * The properties have private setters, so the chained methods below are the only way to change
     * them, and each returns this for chaining.
     */
    class Builder {

        /**
         * build() checks none of these fields, so a field never set reaches toJson() as an empty
         * string.
         */
        var channel: String = ""
            private set
        var deviceId: String = ""
            private set
        var deviceType: String = ""
            private set
        var appVer: String = ""
            private set
        var os: String = ""
            private set
        var brand: String = ""
            private set
        var model: String = ""
            private set
        var clientIp: String = ""
            private set

        /**
         *
         * 渠道
         *
         * @param channel
         * @return
         */
        fun channel(channel: String): Builder {
            this.channel = channel
            return this
        }

        /**
         *
         *设备唯一id
         *
         * @param deviceId
         * @return
         */
        fun deviceId(deviceId: String): Builder {
            this.deviceId = deviceId
            return this
        }

        /**
         *
         * 设备类型
         *
         * @param deviceType
         * @return
         */
        fun deviceType(deviceType: String): Builder {
            this.deviceType = deviceType
            return this
        }

        /**
         * 应用版本
         *
         * @param appVer
         * @return
         */
        fun appVer(appVer: String): Builder {
            this.appVer = appVer
            return this
        }

        /**
         * 操作系统
         *
         * @param os
         * @return
         */
        fun os(os: String): Builder {
            this.os = os
            return this
        }

        /**
         * 系统版本，该值已失效，SDK内部通过DeviceUtils获取目前版本
         */
        @Deprecated("SDK内部读取系统版本，设置将无效")
        fun osVer(osVer: String): Builder {
            // Ignores its argument and stores nothing; the call still chains but has no effect on
            // osVer.
            return this
        }

        /**
         * 品牌
         *
         * @param brand
         * @return
         */
        fun brand(brand: String): Builder {
            this.brand = brand
            return this
        }

        /**
         * 设备型号
         *
         * @param model
         * @return
         */
        fun model(model: String): Builder {
            this.model = model
            return this
        }

        /**
         * 客户端ip
         *
         * @param clientIp
         * @return
         */
        fun clientIp(clientIp: String): Builder {
            this.clientIp = clientIp
            return this
        }

        /**
         * 构建生成设备信息
         *
         * @return
         */
        fun build(): DeviceInfo {
            // Passes the builder itself, and the constructor reads each property once, so changing
            // the builder after build() leaves DeviceInfo objects already built unchanged.
            return DeviceInfo(this)
        }
    }
}
