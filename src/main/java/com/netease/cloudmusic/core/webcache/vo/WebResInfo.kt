/*
 * Every field is a var with a default, so an instance starts empty and is filled by assignment.
 * Being Serializable lets onLoadEvent read it back from a load transaction Bundle.
 */
package com.netease.cloudmusic.core.webcache.vo

import java.io.Serializable

/**
 * One offline web package: what the server lists and the database keeps.
 */
class WebResInfo : Serializable {
    var resID: String = ""
    var resVersion: String = ""
    var fullUrl: String? = null
    var fullMd5: String? = null
    var diffUrl: String? = null
    var diffMd5: String? = null
    var domains: List<String>? = null
    var apiConfig: List<PageConfig>? = null
    var appID: String? = null
    var state: Int? = null
    var isNeedPreload: Boolean = false
}
