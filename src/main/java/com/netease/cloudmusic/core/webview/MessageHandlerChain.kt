/*
 * Tries each parser in list order and returns the first non-null Message, so earlier parsers take
 * priority.
 */
package com.netease.cloudmusic.core.webview

import com.netease.cloudmusic.core.jsbridge.Message

class MessageHandlerChain : ParserChain {
    override val list: DeliveryList<MessageParser> = DeliveryList()

    override fun parse(input: String): Message? {
        var result: Message? = null
        for(handler in list) {
            handler.parse(input)?.also {
                result = it
                return result
            }
        }
        // Only reached with null, when the list is empty or no parser matched.
        return result
    }
}
