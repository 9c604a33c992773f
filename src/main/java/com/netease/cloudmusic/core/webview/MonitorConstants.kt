/*
 * Holds the log tags, the page-event script injected into the web view and the fixed field values
 * that the web view monitor writes into its log records.
 */
package com.netease.cloudmusic.core.webview

object MonitorConstants {
    const val TAG_PERF = "WebviewMonitor"
    const val TAG_REALTIME = "WebviewMonitorRealTime"

    const val MONITOR_SCRIPT =
        "javascript:(function(){\n   function emitEvent(event) {\n       if (window.MonitorBridge && window.MonitorBridge.emit) {\n           window.MonitorBridge.emit(event);\n       }\n   }\n   \n   function onDomReady() {\n       emitEvent('DOMContentLoaded');\n   }\n   \n   function onLoad() {\n       emitEvent('load')\n   }\n   \n   if (document.readyState !== 'loading') {\n       onDomReady()\n   } else {\n       window.addEventListener('DOMContentLoaded', onDomReady)\n   }\n   \n   if (document.readyState === 'complete') {\n       onLoad()\n   } else {\n       window.addEventListener('load', onLoad)\n   }\n\n   window.addEventListener('pageshow', function (event) {\n        if (event.persisted) {\n            if (document.readyState !== 'loading') {\n                onDomReady()\n            }\n            if (document.readyState === 'complete') {\n                onLoad()\n            }\n        }\n    })\n})()"
    const val MSPM_VALUE = "NativeApplication"
    const val CACHE_TYPE = "webview-res-cache"
    const val CATEGORY = "Perf"
    const val CACHE_CHANNEL = "webView"
}
