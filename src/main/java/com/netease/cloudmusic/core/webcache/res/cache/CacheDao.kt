/*
 * Wraps the `webappinfo` table of `WebCacheDbHelper`, where each row records one resource's id,
 * version, full url, md5, owning app id, state and preload flag. Every method catches
 * `SQLiteException`, prints it and falls back to an empty result, null or no change, so callers
 * never see database errors. Rows come back as `WebResInfo` through the `toWebResInfo` cursor
 * extension, which maps an `is_pre_load` value of 1 to true.
 */
package com.netease.cloudmusic.core.webcache.res.cache

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.netease.cloudmusic.core.webcache.BaseDao
import com.netease.cloudmusic.core.webcache.WebCacheDbHelper
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

internal class CacheDao(private val database: WebCacheDbHelper) :
    BaseDao() {
    override fun getDatabase() = database.getDatabase()

    /**
     * Reads the app's `res_id` values and deletes its rows inside one transaction, so the returned
     * set and the deletion refer to the same rows. The cursor is closed in the outer `finally`,
     * even when the query throws.
     */
    fun deleteByAppId(appId: String): Set<String> {
        val result = hashSetOf<String>()
        var cursor: Cursor? = null
        try {
            database.getDatabase().apply {
                beginTransaction()
                try {
                    cursor = rawQuery(
                        "SELECT res_id FROM webappinfo WHERE app_id=?", arrayOf(appId)
                    )
                    while (cursor!!.moveToNext()) {
                        result.add(cursor!!.getString(0))
                    }

                    // `setTransactionSuccessful` is reached only after the delete, so a failure in
                    // either step makes `endTransaction` roll back both.
                    delete("webappinfo", "app_id=?", arrayOf(appId))
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return result
    }

    fun deleteAll() {
        try {
            database.getDatabase().apply {
                delete("webappinfo", null, null)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }


    /**
     * With `CONFLICT_REPLACE`, inserting a row that clashes with an existing one on a unique
     * constraint replaces it, so a repeated insert acts as an update.
     */
    fun insertRes(resInfo: WebResInfo) {
        try {
            val cv = ContentValues().apply {
                put("res_id", resInfo.resID)
                put("res_version", resInfo.resVersion)
                put("full_url", resInfo.fullUrl)
                put("md5", resInfo.fullMd5)
                put("app_id", resInfo.appID)
                put("state", resInfo.state)
                put("is_pre_load", resInfo.isNeedPreload)
            }
            database.getDatabase().insertWithOnConflict(
                "webappinfo", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE
            )

        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

    }

    fun queryPreloadList(): List<WebResInfo> {
        val result = mutableListOf<WebResInfo>()
        var cursor: Cursor? = null
        try {
            cursor = database.getDatabase().rawQuery(
                "SELECT * FROM webappinfo WHERE is_pre_load=1", null
            )
            while (cursor.moveToNext()) {
                result.add(cursor.toWebResInfo())
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return result
    }

    fun deleteResIds(set: Set<String>) {
        try {
            database.getDatabase().apply {
                // Each id is quoted with `sqlEscapeString` and joined with commas, because the
                // list is built into the SQL text rather than bound as arguments. For example, {a,
                // b'c} gives `res_id IN ('a', 'b''c')`.
                delete("webappinfo", "res_id IN (" + set.joinToString {
                    DatabaseUtils.sqlEscapeString(it)
                } + ")", null)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }

    fun Cursor.toWebResInfo(): WebResInfo {
        val resInfo = WebResInfo()
        resInfo.resID = getString(getColumnIndex("res_id"))
        resInfo.resVersion = getString(getColumnIndex("res_version"))
        resInfo.fullUrl = getString(getColumnIndex("full_url"))
        resInfo.fullMd5 = getString(getColumnIndex("md5"))
        resInfo.appID = getString(getColumnIndex("app_id"))
        resInfo.state = getInt(getColumnIndex("state"))
        resInfo.isNeedPreload = getInt(getColumnIndex("is_pre_load")) == 1
        return resInfo
    }

    fun queryById(resId: String): WebResInfo? {
        var cursor: Cursor? = null
        try {
            cursor = database.getDatabase().rawQuery(
                "SELECT * FROM webappinfo WHERE res_id=?", arrayOf(resId)
            )
            // Only the first matching row is read. If none matches, or the query fails, null is
            // returned.
            if (cursor.moveToNext()) {
                return cursor.toWebResInfo()
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

}
