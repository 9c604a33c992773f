/*
 * Serves as OkHttp's cookie jar, keeping cookies in a concurrent in-memory map and writing each
 * one as a JSON string to the "cookie" multi-process settings store. Responses pass through
 * saveCookies, which stores live cookies and deletes expired ones, and requests pass through
 * loadCookies, which returns unexpired cookies that match the URL and evicts expired ones on the
 * way. The map and the store use the same key from cookieKey, and the methods that change them are
 * synchronized on this object.
 */
package com.netease.cloudmusic.minisdkbase.network.config

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object CMCookieStore : CookieJar {

    const val COOKIE_PREFERENCE_NAME = "cookie"
    const val KEY_NAME = "name"
    const val KEY_VALUE = "value"
    const val KEY_EXPIRE = "expire"
    const val KEY_DOMAIN = "domain"
    const val KEY_PATH = "path"
    const val KEY_SECURE = "secure"

    @JvmField
    var cookieMap: ConcurrentHashMap<String, Cookie> = createCookieMap()

    @JvmField
    var preferences: SharedPreferences = CMSharedPreferences.getMultiProcessSettingPreference(COOKIE_PREFERENCE_NAME)

    /**
     * Name, domain and path together form the identity, so a new cookie with the same three
     * replaces the old one; name "a", domain "d" and path "/" give "a_d_/".
     */
    fun cookieKey(cookie: Cookie) = "${cookie.name()}_${cookie.domain()}_${cookie.path()}"

    fun createCookieMap() = ConcurrentHashMap<String, Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        saveCookies(cookies)
    }


    fun isExpired(cookie: Cookie) = cookie.expiresAt() < System.currentTimeMillis()

    @Synchronized
    fun removeCookie(cookie: Cookie): Boolean {
        val key = cookieKey(cookie)
        // An unknown key returns false and leaves the store untouched.
        return if (cookieMap.containsKey(key)) {
            cookieMap.remove(key)
            preferences.edit().remove(key).apply()
            true
        } else {
            false
        }
    }

    fun cookieToJson(cookie: Cookie): String {
        return JSONObject().apply {
            put(KEY_NAME, cookie.name())
            put(KEY_VALUE, cookie.value())
            put(KEY_EXPIRE, cookie.expiresAt())
            put(KEY_DOMAIN, cookie.domain())
            put(KEY_PATH, cookie.path())
            put(KEY_SECURE, cookie.secure())
        }.toString()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return loadCookies(url)
    }

    // Expired cookies are dropped while collecting the ones that match the url
    @Synchronized
    fun loadCookies(url: HttpUrl): MutableList<Cookie> {
        val result = mutableListOf<Cookie>()
        var cookie: Cookie
        // removeCookie changes cookieMap during this loop, which ConcurrentHashMap's weakly
        // consistent iterator allows without throwing.
        cookieMap.entries.iterator().forEach {
            cookie = it.value
            when {
                isExpired(cookie) -> {
                    removeCookie(cookie)
                }
                cookie.matches(url) -> {
                    result.add(cookie)
                }
            }
        }
        return result
    }

    @Synchronized
    fun saveCookies(cookies: List<Cookie>) {
        cookies.forEach {
            // An expired cookie in a response deletes the stored cookie with the same name, domain
            // and path; if none is stored, nothing happens.
            if (isExpired(it)) {
                removeCookie(it)
            } else {
                val key = cookieKey(it)
                cookieMap[key] = it
                // Overwrites the JSON kept under the same key, so the store keeps pace with the
                // map.
                preferences.edit().putString(key, cookieToJson(it)).apply()
            }
        }
    }
}
