/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.netease.cloudmusic.core.webview

class WebViewPlaceholder
