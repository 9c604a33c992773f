/*
 * Robolectric tests of the web resource cache, from download to serving. setUp serves page
 * versions from a temp folder through WebResApi and StandInServer, initializes WebResAgent and
 * LoadManager, and records every LoadEvent broadcast. Most tests call preload and wait in
 * awaitChain until a chain finishes and the stored version matches. They then check the step order
 * from work-finished events and what WebClient.shouldInterceptRequest serves. Other tests drive
 * FastPreLoadTask, WebResLoadTask and UnpackWorker directly to cover a bad md5, removal and
 * archives with unsafe entries.
 */
package com.netease.cloudmusic.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.load.LoadConfig
import com.netease.cloudmusic.core.load.LoadEvent
import com.netease.cloudmusic.core.load.LoadManager
import com.netease.cloudmusic.core.webcache.FastPreLoadTask
import com.netease.cloudmusic.core.webcache.UnpackWorker
import com.netease.cloudmusic.core.webcache.WebResCache
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.WebResLoadTask
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.core.webview.WebClient
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.mini.common.MiniSDKContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import standin.WebResApi
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Preload against the stand-in host, the load chain, the stored package and the interceptor. */
@RunWith(RobolectricTestRunner::class)
class WebResCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var basePath: String
    private lateinit var domain: String
    /**
     * Filled by the broadcast receiver on the main looper and read by awaitChain after idling.
     */
    private val events = mutableListOf<LoadEvent>()

    @Before
    fun setUp() {
        MiniSDKContext.attachApplication(app)
        // start returns the server's base URL, and the slash lets paths be appended, for example
        // domain + "webres/pkg/page/2".
        domain = StandInServer.start() + "/"
        data = Files.createTempDirectory("webres").toFile()
        // WebResApi serves versions from this folder, and tearDown points it back at its usual
        // data.
        WebResApi.root = data
        // Version 1 of resource page exists before the first preload.
        version("1", "<h1>one</h1>")
        // Installed packages go under files/sailfish, where tests look for common/page.
        basePath = app.filesDir.path + "/sailfish"
        WebResAgent.init(app, WebResConfig(basePath, "unisdk", domain), true, emptyMap())
        LoadManager.initialize(app, LoadConfig.Builder().build())
        // Every load broadcast is turned back into a LoadEvent and kept in arrival order.
        LoadManager.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events.add(LoadManager.parseReceivedIntent(intent))
            }
        })
    }

    @After
    fun tearDown() {
        // Restores WebResApi's root for other tests, then removes the temp folder.
        WebResApi.root = File(StandInServer.DATA, "webres")
        data.deleteRecursively()
    }

    private fun version(version: String, html: String) {
        // Each version gets a folder with index.html and an app.js naming it; version 2 writes var
        // v = '2';.
        val dir = File(data, "page/$version").apply { mkdirs() }
        File(dir, "index.html").writeText(html)
        File(dir, "app.js").writeText("var v = '$version';")
        // res.json lists the domains whose requests may be served from the package, and it is
        // rewritten with the same content for each version.
        File(data, "page/res.json").writeText("""{"domains":["https://page.test"]}""")
    }

    /** Lets the load run until a chain has finished and its package is stored (or not). */
    private fun awaitChain(stored: () -> Boolean) {
        // The wait is at most twenty seconds, idling the main looper every 20 ms so broadcasts
        // arrive.
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline &&
            !(events.any { it.type == LoadEvent.TYPE_CHAIN_FINISHED } && stored())) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This fails on timeout only when no chain finished; a chain that finished without storing
        // is caught by later assertions.
        assertTrue("no chain finished", events.any { it.type == LoadEvent.TYPE_CHAIN_FINISHED })
    }

    /**
     * For awaitChain: true once the stored info for page has the given version.
     */
    private fun stored(version: String) = { WebResAgent.getResInfoById("page")?.resVersion == version }

    private fun intercept(url: String): Pair<String, String>? {
        // A new fragment and dispatcher factory, used only to build the WebClient whose
        // interceptor is called.
        val config = BaseWebViewConfig(Fragment(), { f, wv, _ -> JSBridgeDispatcher(f, wv) }, "")
        // null means the request is not served from the package.
        val response = WebClient(BaseWebViewWrapper(config), config).shouldInterceptRequest(WebView(app), url)
            ?: return null
        // Gives the MIME type and the full body text.
        return response.mimeType to response.data.reader().readText()
    }

    /**
     * The load_step of each finished work unit, in order.
     */
    private fun steps() = events.filter { it.type == LoadEvent.TYPE_WORK_FINISHED }.map { it.transaction.getString("load_step") }

    @Test
    fun preloadStoresPackageAndInterceptorServesIt() {
        WebResAgent.preload()
        awaitChain(stored("1"))
        // A first install takes a full package through load, unzip, delete and untar.
        assertEquals(listOf("load", "unzip", "delete", "untar"), steps())
        // The query string does not stop the file from being found.
        assertEquals("text/html" to "<h1>one</h1>", intercept("https://page.test/index.html?from=app"))
        assertEquals("var v = '1';", intercept("https://page.test/app.js")?.second)
        // other.test is not among res.json's domains, so nothing is intercepted.
        assertEquals(null, intercept("https://other.test/index.html"))
    }

    @Test
    fun newerVersionIsPatchedFromTheInstalledOne() {
        WebResAgent.preload()
        awaitChain(stored("1"))
        // Version 2 is published after version 1 is installed.
        version("2", "<h1>two</h1>")
        // Cleared so only the second chain's events are checked.
        events.clear()
        WebResAgent.preload()
        awaitChain(stored("2"))
        // diff takes unzip's place, so version 2 is built from version 1's install.
        assertEquals(listOf("load", "diff", "delete", "untar"), steps())
        // A bare domain URL is served index.html.
        assertEquals("text/html" to "<h1>two</h1>", intercept("https://page.test"))
        // Only version 2 remains under tar.
        assertEquals(listOf("2"), File(basePath, "common/page/tar").list()!!.toList())
    }

    @Test
    fun badMd5LeavesTheOldVersionInPlace() {
        WebResAgent.preload()
        awaitChain(stored("1"))
        version("2", "<h1>two</h1>")
        events.clear()
        // The installed info, passed to the task as the version to update from.
        val old = WebResAgent.getResInfoById("page")
        val broken = WebResInfo().apply {
            resID = "page"
            resVersion = "2"
            fullUrl = domain + "webres/pkg/page/2"
            // An md5 that the package at fullUrl does not have, so the check after download fails.
            fullMd5 = "0".repeat(32)
        }
        // A separate cache on the same base path, so it acts on the stored packages.
        val cache = WebResCache(app, basePath, emptyMap())
        // Starts a chain for version 2 directly, without preload's own lookup.
        FastPreLoadTask(app, "unisdk", cache, domain).loadResource(broken, old)
        // The stored check always passes, so only a finished chain is awaited.
        awaitChain { true }
        val end = events.single { it.type == LoadEvent.TYPE_CHAIN_FINISHED }
        // The chain ends at the load step, before any unpacking.
        assertEquals("load", end.transaction.getString("load_step"))
        assertNotNull(old)
        // The stored info and the served page still belong to version 1.
        assertEquals("1", WebResAgent.getResInfoById("page")?.resVersion)
        assertEquals("text/html" to "<h1>one</h1>", intercept("https://page.test/index.html"))
    }

    @Test
    fun stateTwoWithAndWithoutAppIdRemovesBoth() {
        WebResAgent.preload()
        awaitChain(stored("1"))
        // state 2 on the common resource installed above, which has no appID.
        val common = WebResInfo().apply { resID = "page"; state = 2 }
        // The same state on a resource with an appID that was never installed.
        val ofApp = WebResInfo().apply { resID = "other"; appID = "app"; state = 2 }
        // An anonymous task whose getResInfoPairs supplies the lists; run() executes on the test
        // thread.
        object : WebResLoadTask(app, WebResCache(app, basePath, emptyMap())) {
            /**
             * The first list is empty, and both state-2 infos are in the second.
             */
            override fun getResInfoPairs() = Pair(emptyList<WebResInfo>(), listOf(common, ofApp))
        }.run()
        // The stored info for page is gone along with its files.
        assertEquals(null, WebResAgent.getResInfoById("page"))
        assertFalse(File(basePath, "common/page").exists())
    }

    @Test
    fun archiveWithAnEntryAboveItsFolderFails() {
        // A zip with one normal entry and one whose name climbs out of the target folder.
        val zip = File(data, "pkg.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<h1>one</h1>".toByteArray())
            it.putNextEntry(ZipEntry("../index.html"))
            it.write("<h1>two</h1>".toByteArray())
        }
        // unzip reports code 2 for the whole archive.
        assertEquals(2, UnpackWorker(app).unzip(zip.path, File(data, "out").path, false).code)
    }
}
