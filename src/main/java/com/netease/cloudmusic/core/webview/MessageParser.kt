/*
 * Declares turning one input string into a bridge Message, or null.
 */
package com.netease.cloudmusic.core.webview

import com.netease.cloudmusic.core.jsbridge.Message

interface MessageParser {
    // 成功匹配返回Message对象，否则返回null
    fun parse(input: String): Message?
}
