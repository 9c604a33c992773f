/*
 * Robolectric tests of the JS bridge. setUp builds a web view through BaseWebViewWrapper with a
 * PageDispatcher. page() hands a JSON message to the chrome client's onJsPrompt as a page's prompt
 * would, then idles the main looper so queued replies run. Replies are read back from the last
 * javascript: URL loaded into the shadow web view. Handlers are created by the dispatcher from
 * their classes, so they record what they get in the companion's static lists.
 */
package com.netease.cloudmusic.core

import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.WebSettings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.WebViewContainer
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper
import com.netease.cloudmusic.mini.common.MiniSDKContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** A page's prompt(json) through the web view's chrome client to the handlers and back. */
@RunWith(RobolectricTestRunner::class)
class JSBridgeTest {
    /** A page module "test" with one method, "echo", that answers its params. */
    class EchoModule(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {
        /**
         * True for H5 pages only.
         */
        override fun supportWebType(webType: WebType) = webType == WebType.H5
        override fun initHandler() {
            // Handlers are registered as classes, and the dispatcher creates Echo itself, which is
            // why its state lives in the companion's lists.
            mHandlerClassMap["echo"] = Echo::class.java
        }

        class Echo(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
            override fun supportWebType(webType: WebType) = webType == WebType.H5
            override fun handleInner(message: NativeRpcMessage) {
                // The params are recorded before answering, so tests can inspect them.
                received.add(message.params)
                // The params go back as the success payload, which is why the reply contains
                // "x":1.
                mDispatcher.callbackResult(NativeRpcResult.configSuccess(message, message.params))
            }
        }
    }

    class PageDispatcher(fragment: Fragment, webView: WebView) : JSBridgeDispatcher(fragment, webView) {
        override fun initHandler() {
            // super keeps the dispatcher's own modules, which the event and trap messages below
            // rely on.
            super.initHandler()
            // A method such as test.echo reaches this module under the name test.
            mHandlerClassMap["test"] = EchoModule::class.java
        }
    }

    /** A module that counts the dispatcher's "tick" events it gets. */
    class TickModule(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {
        override fun supportWebType(webType: WebType) = webType == WebType.H5
        override fun initHandler() {}
        /**
         * Called with the params of each tick event dispatched to this receiver; params may be
         * null.
         */
        override fun onEvent(event: String?, params: String?) {
            ticks.add(params)
        }
    }

    /** A dispatcher built on a web container rather than a web view. */
    class ContainerDispatcher(webView: WebView) : JSBridgeDispatcher(WebViewContainer(webView)) {
        override fun initHandler() {
            super.initHandler()
            mHandlerClassMap["test"] = EchoModule::class.java
            // tick is registered both as a callable module and, in initReceiver, as a receiver of
            // tick events.
            mHandlerClassMap["tick"] = TickModule::class.java
        }

        override fun initReceiver() {
            // An array, so one event name can have several receiver classes.
            mReceiverClassMap["tick"] = arrayOf(TickModule::class.java)
        }
    }

    class PageFragment : Fragment() {
        /**
         * An empty FrameLayout is enough, because the fragment only needs to be attached.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
            FrameLayout(inflater.context)
    }

    private lateinit var webView: WebView

    @Before
    fun setUp() {
        // The lists are static, so they are emptied before each test.
        received.clear()
        ticks.clear()
        // The application is attached first, so code that reaches for it through MiniSDKContext
        // finds it.
        MiniSDKContext.attachApplication(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = PageFragment()
        // commitNow attaches the fragment at once, so it already has its activity when the
        // dispatcher is made.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        webView = WebView(activity)
        // The lambda builds the PageDispatcher for the fragment and the web view that the wrapper
        // sets up.
        val config = BaseWebViewConfig(fragment, { f, wv, _ -> PageDispatcher(f, wv) }, " test/1")
        // createView installs the clients and settings on webView; the tests use its chrome client
        // and its settings.
        BaseWebViewWrapper(config).createView(webView)
    }

    private fun page(json: String) {
        // No JsPromptResult is given because replies come back through loadUrl, and the URL and
        // default text play no part in the checks.
        shadowOf(webView).webChromeClient.onJsPrompt(webView, "https://page.example/", json, "", null)
        // Replies are posted to the main looper, and idling runs them before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The URL loaded most recently, which holds the javascript: call of the last reply.
     */
    private val lastJs: String get() = shadowOf(webView).lastLoadedUrl

    @Test
    fun messageReachesHandlerAndAnswerComesBack() {
        // seq 7 comes back as the callback's first argument.
        page("""{"method":"test.echo","params":{"x":1},"seq":7}""")
        assertEquals(1, received[0].getInt("x"))
        // The second argument, null here, is the error slot, and the result follows it.
        assertTrue(lastJs, lastJs.startsWith("javascript:window.MNBCallback && window.MNBCallback(7, null, "))
        assertTrue(lastJs, lastJs.contains("\"x\":1"))
    }

    @Test
    fun unknownModuleIsAnswered404() {
        // No module named nope is registered.
        page("""{"method":"nope.run","params":{},"seq":8}""")
        assertTrue(lastJs, lastJs.startsWith("javascript:window.MNBCallback && window.MNBCallback(8, "))
        // The reply to seq 8 carries 404 instead of a result.
        assertTrue(lastJs, lastJs.contains("404"))
    }

    @Test
    fun postedEventReachesTheListeningPage() {
        // Registers the page as a listener for com.test.PING through the event module.
        page("""{"method":"event._addEventListener","event":"com.test.PING","params":{},"seq":9}""")
        // Posts that event with its params as a JSON string; the listener's callback must then
        // carry n 5 and the event name.
        page("""{"method":"event.post","params":{"name":"com.test.PING","params":"{\"n\":5}"},"seq":10}""")
        assertTrue(lastJs, lastJs.contains("\"n\":5"))
        assertTrue(lastJs, lastJs.contains("\"event\":\"com.test.PING\""))
    }

    @Test
    fun chunkedUploadReachesHandlerWhole() {
        // traps announces a 10-byte utf8 upload, t1, that params.file refers to, and the call
        // waits for its data.
        page("""{"method":"test.echo","params":{"file":"t1"},"seq":11,
            "traps":[{"identifier":"t1","contentLength":10,"encodeType":"utf8"}]}""")
        // The bridge first asks the page to send the trap's data.
        assertTrue(lastJs, lastJs.startsWith("javascript:window.MNBTrapResolve("))
        // The handler has not run yet, because the upload is incomplete.
        assertTrue(received.isEmpty())
        // The ranges read as start-length: 0-5 and then 5-5 are two five-byte chunks, hello and
        // world, making the 10 bytes announced.
        page("""{"method":"_.trap.resolve","params":{"identifier":"t1","data":"hello","range":"0-5","EOT":false},"seq":12}""")
        // EOT true marks this as the final chunk, which lets the call go on to the handler.
        page("""{"method":"_.trap.resolve","params":{"identifier":"t1","data":"world","range":"5-5","EOT":true},"seq":13}""")
        // The wait is at most five seconds, idling the looper every 20 ms.
        val deadline = System.currentTimeMillis() + 5000
        // the handler gets the whole upload on a worker; its answer reaches the page after that
        while ((received.isEmpty() || !lastJs.contains("MNBCallback(11,")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The handler ran exactly once, with t1 in params.file replaced by the chunks joined in
        // order.
        assertEquals("helloworld", received.single().getString("file"))
        assertTrue(lastJs, lastJs.startsWith("javascript:window.MNBCallback && window.MNBCallback(11, null, "))
    }

    @Test
    fun containerDispatcherResolvesTrapsInItsWebView() {
        // Without a fragment, the container dispatcher still answers a trap by asking its web view
        // for the data.
        ContainerDispatcher(webView).dispatchJSMessage("""{"method":"test.echo","params":{"file":"t1"},"seq":14,
            "traps":[{"identifier":"t1","contentLength":10,"encodeType":"utf8"}]}""")
        // The request arrives in the same web view that the container wraps.
        assertTrue(lastJs, lastJs.startsWith("javascript:window.MNBTrapResolve("))
    }

    @Test
    fun removedReceiverGetsNoMoreEvents() {
        val dispatcher = ContainerDispatcher(webView)
        // The first getHandler creates a tick instance, removeHandler drops it, and the second
        // makes a fresh one.
        dispatcher.getHandler("tick")
        dispatcher.removeHandler("tick")
        dispatcher.getHandler("tick")
        dispatcher.dispatchEvent("tick", "1")
        // If the removed instance still received events, ticks would hold "1" twice.
        assertEquals(listOf("1"), ticks)
    }

    @Test
    fun pageGetsNoLocationAndNoInsecureContent() {
        var allowed: Boolean? = null
        // A location prompt from the page; the callback records the decision.
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://page.example",
            GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // false means denied, while null would mean the callback never ran.
        assertEquals(false, allowed)
        // Mixed content is never allowed, so an https page cannot load http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    companion object {
        /**
         * Static so that handler instances the dispatcher creates can reach them; setUp clears
         * both.
         */
        val received = mutableListOf<JSONObject>()
        val ticks = mutableListOf<String?>()
    }
}
