/*
 * Builds an NMBufferSource for one song. Its identity and slice size are packed into one JSON
 * string and its caching options into another, and both go with the handler to the virtual file
 * manager. The cache id joins id, bitrate and md5 with underscores, the same three-part form that
 * NMCacheFile splits apart.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.sdk.NMCommonCache.NMBufferSource
import com.netease.cloudmusic.sdk.NMCommonCache.NMBufferSourceHandler
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager

import org.json.JSONException
import org.json.JSONObject

object NMCacheBufferSourceManager {
    /**
     * 获取NMCacheBufferSource
     */
    @JvmStatic
    @JvmOverloads
    fun createNMCacheBufferSource(
        manager: NMVirtualFileManager,
        handler: NMBufferSourceHandler,
        id: String,
        bitrate: Int,
        md5: String,
        songDataSize: Long,
        cacheLocal: Boolean,
        requestRangeSize: Long,
        sliceSize: Long = (1024 * 1024 * 10).toLong()
    ): NMBufferSource? {
        // A JSON failure is printed and ends in a null return, so callers must handle null.
        try {
            val idArgs = JSONObject()
            // For id 123, bitrate 320000 and md5 abc the key is 123_320000_abc; an underscore
            // inside any part changes the part count seen when the key is split back.
            idArgs.put("id", id + "_" + bitrate + "_" + md5)
            idArgs.put("size", songDataSize)
            idArgs.put("slice_size", sliceSize)

            val params = JSONObject()
            params.put("cache_local", cacheLocal)
            params.put("range_size", requestRangeSize)
            return NMBufferSource(
                manager.CreateBufferSource(
                    handler,
                    idArgs.toString(),
                    params.toString()
                )
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }
}
