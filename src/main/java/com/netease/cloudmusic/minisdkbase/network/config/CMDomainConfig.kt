/*
 * Supplies a single fixed base address for API requests through getBaseUrl.
 */
package com.netease.cloudmusic.minisdkbase.network.config

object CMDomainConfig {
    const val BASE_URL = "https://openapi.music.example"

    fun getBaseUrl(): String {
        return BASE_URL
    }
}
