/*
 * Queries and deletes entries in an NMVirtualFileManager cache and turns its JSON replies into
 * NMCacheFile records. Single-id calls wrap the id in a one-element JSON array, pass it with a
 * match type, log the raw reply and hand it to the shared parser. getAllCacheCompleteInfos sends
 * the full cache listing to that parser instead.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.mini.player.PlayerLog
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object NMCacheConfigHelper {
    const val TAG = "NMCacheConfigHelper"

    fun deleteCacheInfo(
        fileManager: NMVirtualFileManager,
        id: String,
        matchType: Int = 1
    ) {
        // The manager takes ids as JSON array text, so one id becomes ["123_320000_abc"]; the
        // returned string is only logged.
        val array = JSONArray()
        array.put(id)
        val ret: String = fileManager.Delete(array.toString(), matchType)
        PlayerLog.logNormal(TAG, ">>> deleteCacheInfo $array $ret")
    }

    /**
     * 获取全部缓存信息
     */
    fun getAllCacheCompleteInfos(
        fileManager: NMVirtualFileManager
    ): List<NMCacheFile> {
        val cacheinfo: String = fileManager.AllCacheInfo(true)
        return getCacheFiles(cacheinfo)
    }

    /**
     * 获取缓存完成情况
     */
    fun getCacheComplete(
        cacheInfo: String
    ): Boolean {
        val cacheFiles = getCacheFiles(cacheInfo)
        // True as soon as any parsed entry is marked cached; an empty or unparsable reply yields
        // no entries and so false.
        return cacheFiles.any {
            it.cached
        }
    }

    fun getCacheFiles(
        fileManager: NMVirtualFileManager,
        id: String,
        matchType: Int = 1
    ): List<NMCacheFile> {
        val cacheinfo = getCacheInfo(fileManager, id, matchType)
        return getCacheFiles(cacheinfo)
    }

    /**
     * 获取缓存信息
     */
    private fun getCacheFiles(
        cacheinfo: String
    ): List<NMCacheFile> {
        val result = mutableListOf<NMCacheFile>()
        try {
            // Expects an object holding a caches array; each entry needs a string id, while
            // cached, cd_size and t_read fall back to false and 0.
            val jsonObj: JSONObject = JSONObject(cacheinfo)
            val jsonArray: JSONArray = jsonObj.getJSONArray("caches")
            val length: Int = jsonArray.length()
            for (i in 0 until length) {
                val jsonMap: JSONObject = jsonArray.getJSONObject(i)
                val id = jsonMap.getString("id")
                val cached: Boolean = jsonMap.optBoolean("cached", false)
                val cd_size: Long = jsonMap.optLong("cd_size", 0L)
                val t_read: Long = jsonMap.optLong("t_read", 0L)
                result.add(
                    NMCacheFile(
                        id = id,
                        cached = cached,
                        cd_size = cd_size,
                        t_read = t_read
                    )
                )
            }
        } catch (e: JSONException) {
            // A parse error ends the loop, so entries read before it are still returned.
            e.printStackTrace()
        }
        return result
    }

    fun getCacheComplete(
        fileManager: NMVirtualFileManager,
        id: String,
        matchType: Int = 1
    ): Boolean {
        val cacheinfo = getCacheInfo(fileManager, id, matchType)
        return getCacheComplete(cacheinfo)
    }

    private fun getCacheInfo(
        fileManager: NMVirtualFileManager,
        id: String,
        matchType: Int = 1
    ): String {
        val array = JSONArray()
        array.put(id)
        val cacheinfo: String = fileManager.CacheInfo(array.toString(), matchType)
        PlayerLog.logNormal(TAG, ">>> getCacheInfo $array $cacheinfo")
        return cacheinfo
    }

    /**
     * size and t_size are never filled by the parser and keep their defaults.
     */
    data class NMCacheFile(
        val id: String,
        val cached: Boolean,
        val size: Int = 0,
        val t_size: Long = 0L,
        val cd_size: Long = 0L,
        val t_read: Long = 0L,
    ) : Serializable {
        /**
         * The derived fields read the id only when it splits into exactly three underscore parts,
         * as 123_320000_abc gives 123, 320000 and abc; any other count, or a non-numeric part,
         * yields 0 or an empty string.
         */
        val musicId: Long
            get() = if (id.split("_").size == 3) {
                id.split("_")[0].toLongOrNull() ?: 0L
            } else 0L
        val musicBitrate: Int
            get() = if (id.split("_").size == 3) {
                id.split("_")[1].toIntOrNull() ?: 0
            } else 0
        val musicMD5: String
            get() = if (id.split("_").size == 3) {
                id.split("_")[2]
            } else ""
    }
}
