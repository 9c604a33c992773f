/*
 * Base class for the web cache's daos that also serves a static read through the most recently
 * constructed instance.
 */
package com.netease.cloudmusic.core.webcache

import android.database.sqlite.SQLiteDatabase
import com.netease.cloudmusic.core.webcache.res.cache.CacheDao
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

/**
 * A dao of the web cache database; the last one made answers the static reads.
 */
abstract class BaseDao {
    /**
     * Runs for every subclass instance, so the newest dao replaces the older one. getAllResInfos
     * answers only while that dao is a CacheDao.
     */
    init {
        current = this
    }

    abstract fun getDatabase(): SQLiteDatabase

    companion object {
        @Volatile
        private var current: BaseDao? = null

        /** The stored packages that are kept preloaded; empty before any dao exists. */
        @JvmStatic
        fun getAllResInfos(): List<WebResInfo> = (current as? CacheDao)?.queryPreloadList() ?: emptyList()
    }
}
