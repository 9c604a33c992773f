/*
 * Read-only apart from state and isNeedPreload. WebResLoader.load finds an entry by resID, and
 * resID and resVersion are never null.
 */
package com.netease.cloudmusic.core.webcache.vo

/**
 * One entry of the server's resource list (reslist/v2); diffs are keyed by the version they patch.
 */
class FastWebResInfo(
    val fullMd5: String?,
    val fullUrl: String?,
    val domains: List<String>?,
    val resID: String,
    val resVersion: String,
    val diffs: Map<String, DiffBean>?,
    val apiConfig: List<PageConfig>?,
    val appID: String?,
    var state: Int?
) {
    var isNeedPreload: Boolean = false
}
