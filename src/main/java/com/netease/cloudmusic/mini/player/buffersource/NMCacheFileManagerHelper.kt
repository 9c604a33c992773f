/*
 * Holds one process-wide NMVirtualFileManager for audio, configured on the first request. It also
 * offers helpers that wipe that manager's cache and open a cache-type virtual file by id.
 */
package com.netease.cloudmusic.mini.player.buffersource

import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFile
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager

import org.json.JSONException
import org.json.JSONObject

object NMCacheFileManagerHelper {
    private var audioFileManager: NMVirtualFileManager? = null

    private fun initLogConfig() {
        NMVirtualFileManager.SetLoggerCallback({ level, content -> }, 4)
    }

    fun deleteAllCaches(fileManager: NMVirtualFileManager): Boolean {
        // Reports success only when the manager returns 0.
        return fileManager.DeleteAll() == 0
    }

    fun getAudioFileManager(cacheDir: String?, maxCacheSize: Long): NMVirtualFileManager {
        // Only the first call creates and configures the manager; later calls return it unchanged
        // and ignore their cacheDir and maxCacheSize.
        if (audioFileManager == null) {
            audioFileManager = NMVirtualFileManager()
            val config = JSONObject()
            config.put("dir", cacheDir)
            // maxCacheSize is taken in megabytes, so 512 becomes 536870912 bytes; slices are fixed
            // at 10 MiB, or 10485760 bytes.
            config.put("max_size", maxCacheSize * 1024 * 1024)
            config.put("slice_size", 1024 * 1024 * 10)
            audioFileManager!!.SetConfig(config.toString())
            initLogConfig()
        }
        return audioFileManager!!
    }

    @Throws(JSONException::class)
    fun getNMVirtualFile(fileManager: NMVirtualFileManager, id: String): NMVirtualFile {
        val config = JSONObject()
        config.put("id", id)
        config.put("type", "cache")
        return NMVirtualFile(fileManager.CreateNMVirtualFile(config.toString()))
    }
}
