/*
 * Immutable description of a transferred payload's id, length, encoding and JSON.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

data class DataInfo(
    val id: String,
    val length: Long,
    val encodeType: String,
    val json: String,
)
