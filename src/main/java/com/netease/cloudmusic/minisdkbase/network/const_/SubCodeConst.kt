/*
 * Compile-time integer sub-codes; successSubCode is 200, matching CodeConst.successCode.
 */
package com.netease.cloudmusic.minisdkbase.network.const_

/**
 * 接口返回的子错误码常量
 */
object SubCodeConst {
    const val successSubCode: Int = 200

    const val subCode10007: Int = 10007
}
