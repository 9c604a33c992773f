/*
 * Ties together three stores of cached web resources: files under basePath, resource rows in the
 * SQLite table, and a URL-to-resource-id map seeded from the constructor. Reads go to one store
 * each, while every removal touches all three, deleting files first, then rows, then map entries.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import com.netease.cloudmusic.core.webcache.res.cache.CacheDao
import com.netease.cloudmusic.core.webcache.res.cache.FileStorage
import com.netease.cloudmusic.core.webcache.res.cache.UrlResIdMap
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

class WebResCache(
        context: Context,
        basePath: String,
        urlResIdMap: Map<String, String>
) {
    private val fileStorage = FileStorage(basePath)
    private val cacheDao = CacheDao(WebCacheDbHelper(context))
    private val urlResIdMap = UrlResIdMap(urlResIdMap)
    fun saveResInfo(resInfo: WebResInfo) {
        cacheDao.insertRes(resInfo)
    }

    fun getResIdByUrl(url: String): String? {
        return urlResIdMap.mapUrl(url)
    }

    val file: FileStorage
        get() = fileStorage

    fun getResInfo(resId: String): WebResInfo? {
        return cacheDao.queryById(resId)
    }

    fun putUrlResIdMap(urlResIdMap: Map<String, String>) {
        this.urlResIdMap.saveUrlMap(urlResIdMap)
    }

    val allResIds: Set<Any>
        get() = urlResIdMap.getCachedResIds()

    /**
     * WebResInterceptor tries this lookup first, opening the id with openCommonFile, and falls
     * back to getResIdByUrl with openAsset.
     */
    fun getMappedResId(url: String): String? {
        return urlResIdMap.mapUrlFromPrefs(url)
    }

    fun getAllResInfos(): List<WebResInfo> {
        return cacheDao.queryPreloadList()
    }

    fun removeResources(inactiveResIds: Set<String>) {
        inactiveResIds.forEach { resId -> fileStorage.deleteCommon(resId) }
        cacheDao.deleteResIds(inactiveResIds)
        urlResIdMap.removeResIds(inactiveResIds)
    }

    fun saveFilesAndMarkResIds(resFiles: List<Pair<String, String>>) {
        val resIds = HashSet<String>()
        // Each pair is (appId, resId): the resource's files are deleted and its id is then dropped
        // from the table and the map, with duplicate ids collapsing in the set.
        for ((appId, resId) in resFiles) {
            fileStorage.deleteRes(appId, resId)
            resIds.add(resId)
        }
        cacheDao.deleteResIds(resIds)
        urlResIdMap.removeResIds(resIds)
    }

    fun removeApp(appId: String) {
        fileStorage.deleteApp(appId)
        // deleteByAppId returns the removed ids, and those are the ones cleared from the map.
        val resIds = cacheDao.deleteByAppId(appId)
        urlResIdMap.removeResIds(resIds)
    }

    fun clear() {
        fileStorage.clearAll()
        cacheDao.deleteAll()
        urlResIdMap.clearAll()
    }
}
