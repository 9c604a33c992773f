/*
 * A parser that also exposes the ordered parsers it delegates to.
 */
package com.netease.cloudmusic.core.webview

interface ParserChain : MessageParser {
    val list: DeliveryList<MessageParser>
}
