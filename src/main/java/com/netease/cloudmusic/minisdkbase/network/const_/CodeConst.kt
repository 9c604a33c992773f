/*
 * Compile-time integer codes; successCode is 200, the rest are named by value.
 */
package com.netease.cloudmusic.minisdkbase.network.const_

/**
 * 网络错误码常量
 */
object CodeConst {
    const val successCode: Int = 200

    const val code1406: Int = 1406
    const val code1408: Int = 1408

    const val code1407: Int = 1407

}
