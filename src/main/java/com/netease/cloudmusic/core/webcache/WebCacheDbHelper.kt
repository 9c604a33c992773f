/*
 * Owns the SQLite database holding one row per cached web resource in the webappinfo table.
 * getDatabase hands out a single cached writable connection, reopening it once closed, and
 * openWritableDatabase retries while the file is locked or full. The schema is created on first
 * open and version 1 has no upgrade steps.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock

class WebCacheDbHelper(
        context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "web_cache_info.db"
        private const val DATABASE_VERSION = 1

        // 表名
        const val TABLE_NAME = "webappinfo"

        // 字段名
        const val COLUMN_RES_ID = "res_id"
        const val COLUMN_RES_VERSION = "res_version"
        const val COLUMN_MD5 = "md5"
        const val COLUMN_FULL_URL = "full_url"
        const val COLUMN_APP_ID = "app_id"
        const val COLUMN_STATE = "state"
        const val COLUMN_IS_PRE_LOAD = "is_pre_load"

        // SQL 创建表语句
        const val CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ($COLUMN_RES_ID VARCHAR, $COLUMN_RES_VERSION VARCHAR, $COLUMN_MD5 VARCHAR, $COLUMN_FULL_URL VARCHAR, $COLUMN_APP_ID VARCHAR, $COLUMN_STATE INTEGER, $COLUMN_IS_PRE_LOAD INTEGER)"
    }

    // 缓存的 SQLiteDatabase 实例
    private var database: SQLiteDatabase? = null

    /**
     * 判断 SQLiteException 是否是数据库锁定错误
     */
    fun isLockedError(e: SQLiteException?): Boolean {
        // Counts as locked on the exception's type, its cause's type, or a message containing the
        // lowercase word lock; a null exception gives false.
        return e is SQLiteDatabaseLockedException || e?.cause is SQLiteDatabaseLockedException || e?.message?.contains("lock") == true
    }

    /**
     * 获取可写数据库
     */
    @Synchronized
    fun getDatabase(): SQLiteDatabase {
        // Synchronized so concurrent callers share one connection instead of each opening their
        // own.
        if (database == null || database?.isOpen == false) {
            database = openWritableDatabase()
        }
        return database!!
    }

    /**
     * 打开可写数据库，处理数据库锁定情况
     */
    fun openWritableDatabase(): SQLiteDatabase {
        val startTime = SystemClock.uptimeMillis()
        while (true) {
            try {
                return writableDatabase
            } catch (e: SQLiteException) {
                // Locked or full errors are retried every 200 ms until 10 seconds have passed
                // since the first try, about 50 attempts; any other error, or the deadline,
                // rethrows wrapped with the database name.
                if ((isLockedError(e) || e is SQLiteFullException) &&
                        (SystemClock.uptimeMillis() - startTime < 10000)) {
                    SystemClock.sleep(200)
                } else {
                    throw SQLiteException(String.format("Get writable database %s failed", databaseName), e)
                }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLE_SQL)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}
}
