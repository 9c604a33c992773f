package com.netease.cloudmusic.minisdkbase.bean

/**
 * sdk异常包装类
 *
 * @param msg
 */
class MiniPlayerSDKException(msg: String) : RuntimeException(msg)
