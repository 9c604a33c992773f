/*
 * Names the parameter keys used when building signed requests. RequestSigner uses the app id, sign
 * type, timestamp, bizContent, device and sign keys. SIGN_TYPE_RSA_SHA256 is sent as the value of
 * signType rather than as a key. The remaining keys name device and client fields.
 */
package com.netease.cloudmusic.minisdkbase

/**
 * The class holds only compile-time constants in its companion and carries no state.
 */
class ParamNames {
    companion object {
        /**
         * 应用id
         */
        const val PARAM_APP_ID = "appId"
        /**
         * 签名类型
         */
        const val PARAM_SIGN_TYPE = "signType"
        /**
         * RSA2 签名
         */
        const val SIGN_TYPE_RSA_SHA256 = "RSA_SHA256"
        /**
         * 签名
         */
        const val PARAM_SIGN = "sign"
        /**
         * 时间戳
         */
        const val PARAM_TIMESTAMP = "timestamp"
        /**
         * 请求数据
         */
        const val PARAM_BIZ_CONTENT = "bizContent"
        /**
         * 设备信息
         */
        const val PARAM_DEVICE = "device"
        /**
         * 渠道号
         */
        const val PARAM_CHANNEL = "channel"
        /**
         * 设备id
         */
        const val PARAM_DEVICE_ID = "deviceId"
        /**
         * 设备类型
         */
        const val PARAM_DEVICE_TYPE = "deviceType"
        /**
         *  应用版本
         */
        const val PARAM_APP_VER = "appVer"
        /**
         * 操作系统
         */
        const val PARAM_OS = "os"
        /**
         * 系统版本
         */
        const val PARAM_OS_VER = "osVer"
        /**
         *  品牌
         */
        const val PARAM_BRAND = "brand"
        /**
         *  型号
         */
        const val PARAM_MODEL = "model"
        /**
         *  客户端ip
         */
        const val PARAM_CLIENT_IP = "clientIp"
    }
}
