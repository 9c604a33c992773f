/*
 * Maps a page url to a resource path by prefix: the first stored prefix that the url starts with
 * is replaced by its res id. Prefixes come from either the constructor map or the
 * `web_res_url_resid` preferences. The preferences map prefixes to res ids, so removing res ids
 * deletes every prefix that points at them.
 */
package com.netease.cloudmusic.core.webcache.res.cache

import android.content.Context
import android.content.SharedPreferences
import com.netease.cloudmusic.mini.common.MiniSDKContext

class UrlResIdMap(
    private val urlResIdMap: Map<String, String>
) {

    companion object {
        const val PREFS_NAME = "web_res_url_resid"
    }

    val sp: SharedPreferences by lazy {
        MiniSDKContext.getAppContext().getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
    }

    fun mapUrlFromPrefs(url: String): String? {
        return matchUrl(url, sp.all.entries)
    }

    fun mapUrl(url: String): String? {
        return matchUrl(url, urlResIdMap.entries)
    }

    private fun matchUrl(
        url: String,
        pairSets: Set<Map.Entry<String, *>>
    ): String? {
        return pairSets.firstOrNull { url.startsWith(it.key) }?.run {
            val prefixUrl = key
            var suffixUrl = url.substring(prefixUrl.length, url.indexOf("?").let {
                if (it < prefixUrl.length) url.length else it
            })
            if (suffixUrl.isEmpty()) {
                suffixUrl = "/index.html"
            } else if (!suffixUrl.startsWith("/")) {
                suffixUrl = "/$suffixUrl"
            }
            return value.toString() + suffixUrl
        }
    }


    fun saveUrlMap(map: Map<String, String>) {
        sp.edit().apply {
            map.entries.forEach {
                putString(it.key, it.value)
            }
        }.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun getCachedResIds(): Set<Any> = sp.all.values.toSet() as Set<Any>

    fun removeResIds(resIds: Set<String>) {
        val editor = sp.edit()
        //需要移除的urlMap
        val removeMap = sp.all.entries.filter { resIds.contains(it.value) }
        removeMap.forEach {
            editor.remove(it.key)
        }
        editor.apply()
    }

    fun clearAll() {
        sp.edit().clear().apply()
    }
}
