/*
 * Plain holders for parsed server data. The data classes compare by their fields, and PageConfig
 * and ApiConfig are Serializable so a WebResInfo holding apiConfig can travel in a Bundle.
 */
package com.netease.cloudmusic.core.webcache.vo

import java.io.Serializable

data class DiffBean(val diffUrl: String?, val diffMd5: String?) : Serializable

class PageConfig : Serializable {
    var version: String? = null
    var page: String? = null
    var apiList: List<ApiConfig>? = null
}

class ApiConfig : Serializable {
    var url: String? = null
    var method: String? = null
    var params: Map<String, String>? = null
}

data class UrlBean(val page: String?, val list: List<String>?)

data class AppJson(val urls: List<UrlBean>?)

data class SplitInfo(val appJson: AppJson?, val basePkgId: String?, val baseversion: String?)
