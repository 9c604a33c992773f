/*
 * Prepares WebViews with shared settings, a user-agent suffix and a download listener that hands
 * links to another activity. It copies OkHttp cookies into the WebView cookie store after expiring
 * the cookies of cleared domains. On Android P and later it deletes WebView data-directory lock
 * files that cannot be locked. That cleanup may set a per-process directory suffix, so it has to
 * run before any WebView is created in the process.
 */
package com.netease.cloudmusic.core.webview

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.netease.cloudmusic.mini.common.MiniSDKContext
import okhttp3.Cookie
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

/**
 * An intent extra key marking an ACTION_VIEW intent as a WebView download; DOWNLOAD_ACTION is its
 * only value here.
 */
const val WEBVIEW_ACTION_KEY = "com.netease.cloudmusic.webview_action"
const val DOWNLOAD_ACTION = "download"

@JvmOverloads
fun WebView.setupWithActivity(activity: Activity, ua: String, isAutoPlay: Boolean = false) {
    setupWebView(ua, isAutoPlay)
    // Every download becomes an ACTION_VIEW of the URL; the mime type and other arguments are
    // ignored.
    setDownloadListener { url, _, _, _, _ ->
        val intent = Intent(Intent.ACTION_VIEW).apply {
            putExtra(WEBVIEW_ACTION_KEY, DOWNLOAD_ACTION)
            data = Uri.parse(url)
        }
        try {
            // Nothing starts when no activity resolves the URL, and a RuntimeException from
            // startActivity is printed, not thrown.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }
}

@JvmOverloads
fun WebView.setupWebView(ua: String, isAutoPlay: Boolean = false) {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.builtInZoomControls = true
    settings.displayZoomControls = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    // The contains check keeps repeated calls from appending ua twice.
    if (!settings.userAgentString.contains(ua)) {
        settings.userAgentString = settings.userAgentString + ua
    }
    settings.setSavePassword(false)
    settings.allowFileAccess = false
    settings.mediaPlaybackRequiresUserGesture = !isAutoPlay
}

@JvmOverloads
fun WebView.setupWithContext(activity: Context, ua: String, isAutoPlay: Boolean = false) {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.builtInZoomControls = true
    settings.displayZoomControls = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    // Appends ua without the contains check that setupWebView uses.
    settings.userAgentString = settings.userAgentString + ua
    settings.mediaPlaybackRequiresUserGesture = !isAutoPlay
    // Handles downloads the same way as setupWithActivity, but starts the activity from the given
    // context.
    setDownloadListener { url, _, _, _, _ ->
        val intent = Intent(Intent.ACTION_VIEW)
        intent.putExtra(WEBVIEW_ACTION_KEY, DOWNLOAD_ACTION)
        intent.data = Uri.parse(url)
        try {
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

}

/**
 * Only on Android P and later; it must run before the first WebView in the process is created.
 */
fun setupDataDirectory() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        deleteStaleLocks(MiniSDKContext.getAppContext())
    }
}

fun WebView.syncCookies(
    clearDomains: List<String>,
    cookies: List<Cookie>,
    appDomains: List<String>,
    addExtraDomains: List<String>
) {
    // CookieManager is one shared instance, so these changes reach every WebView; third-party
    // cookies are enabled only for this one.
    val cookieManager = CookieManager.getInstance()
    cookieManager.setAcceptCookie(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        cookieManager.setAcceptThirdPartyCookies(this, true)
    }

    // Expiring first means cookies that setCookies writes for a cleared domain are not wiped right
    // afterwards.
    cookieManager.expireCookies(clearDomains)
    cookieManager.setCookies(cookies, appDomains, addExtraDomains)
}

fun expireCookie(cookieManager: CookieManager, url: String) {
    val cookies = cookieManager.getCookie(url)?.takeIf { it.isNotBlank() } ?: return
    // For example, "a=1; b=2" splits into "a=1" and "b=2". Each is rewritten with a past expiry,
    // so the store drops it.
    val cookieInfos = cookies.split(Regex("; *"))
    cookieInfos.forEach {
        cookieManager.setCookie(url, "$it; Expires=Thu, 01 Jan 1970 00:00:01 GMT")
    }
}

fun CookieManager.expireCookies(domains: List<String>) {
    // Each domain is expired both as given and with a leading dot, covering cookies stored under
    // either form.
    domains.forEach {
        expireCookie(this, it)
        expireCookie(this, ".$it")
    }
}

fun CookieManager.setCookies(
    cookies: List<Cookie>,
    appDomains: List<String>,
    addExtraDomains: List<String>
) {
    cookies.forEach { cookie ->
        var findDomain = appDomains.isEmpty()
        val cookieDomain = cookie.domain()
        if (!findDomain) {
            appDomains.forEach {
                // For app domain a.b, the cookie domains x.a.b (contains it) and b (a.b ends with
                // it) both match. findDomain stays true once set, since return@forEach only moves
                // on to the next item.
                if (cookieDomain.contains(it) || it.endsWith(cookieDomain)) {
                    findDomain = true
                    return@forEach
                }
            }
        }

        if (findDomain) { // 判断cookie的domain是appDomains中的
            // Only name=value is written, so the OkHttp cookie's expiry, path and flags are not
            // carried over.
            val cookieStr = cookie.name() + "=" + cookie.value()
            // Host-only or already dotted domains are used as they are. Otherwise a dot is
            // prefixed to the cookie domain and to every extra domain, so subdomains share the
            // cookie.
            if (cookie.hostOnly() || cookieDomain.startsWith(".")) {
                setCookie(cookieDomain, cookieStr)
                addExtraDomains.forEach {
                    setCookie(it, cookieStr)
                }
            } else {
                setCookie(".$cookieDomain", cookieStr)
                addExtraDomains.forEach {
                    setCookie(".$it", cookieStr)
                }
            }
        }
    }
}

/**
 * Collects the lock paths for this process and checks each one that exists. A secondary process
 * first gets its own data directory through setDataDirectorySuffix and checks only the suffixed
 * paths. The main process checks both the plain and suffixed paths. When isHuaweiDevice() is true,
 * the app_hws_webview variants are added. Exceptions are printed, not thrown.
 */
fun deleteStaleLocks(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return
    }
    try {
        val filePaths: MutableSet<String> = HashSet()
        val appDir = context.getDataDir().absolutePath
        // For example, package p running as process p:web gives the suffix "_p:web" and the path
        // appDir/app_webview_p:web/webview_data.lock.
        val procName: String = Application.getProcessName() ?: ""
        val proSuffix = "_$procName"
        if (!TextUtils.equals(context.packageName, procName)) {
            WebView.setDataDirectorySuffix(procName)
            filePaths.add("$appDir/app_webview$proSuffix/webview_data.lock")
            if (isHuaweiDevice()) {
                filePaths.add("$appDir/app_hws_webview$proSuffix/webview_data.lock")
            }
        } else {
            filePaths.add("$appDir/app_webview/webview_data.lock")
            filePaths.add("$appDir/app_webview$proSuffix/webview_data.lock")
            if (isHuaweiDevice()) {
                filePaths.add("$appDir/app_hws_webview/webview_data.lock")
                filePaths.add("$appDir/app_hws_webview$proSuffix/webview_data.lock")
            }
        }
        for (path in filePaths) {
            val file = File(path)
            if (file.exists()) {
                checkLockFile(file)
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun checkLockFile(file: File) {
    try {
        RandomAccessFile(file, "rw").use {
            // A lock held elsewhere makes tryLock return null, which the non-null FileLock type
            // turns into an exception. That case, and any I/O failure, lands in the catch. A lock
            // acquired here is released at once.
            val lock: FileLock = it.channel.tryLock()
            lock.close()
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        // The lock file is recreated, empty, only when this delete succeeded.
        val isDeleted = file.exists() && file.delete()
        recreateLockFileIfDeleted(file, isDeleted)
    }
}

fun recreateLockFileIfDeleted(file: File, isDeleted: Boolean) {
    try {
        // Skips creation when the delete failed or the file already exists again; failures are
        // only printed.
        if (isDeleted && !file.exists()) {
            file.createNewFile()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun isHuaweiDevice(): Boolean {
    // A case-sensitive substring test on Build.MANUFACTURER.
    return Build.MANUFACTURER.contains("HUAWEI")
}
