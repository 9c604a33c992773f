/*
 * Settings passed to IWebResAgent.init: base path, platform and web cache domain.
 */
package com.netease.cloudmusic.core.webcache

data class WebResConfig(
        val basePath: String,
        val platform: String,
        val webCacheDomain: String
)
