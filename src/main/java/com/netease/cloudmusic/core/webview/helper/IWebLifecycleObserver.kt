/*
 * Callback contract receiving a lifecycle flag plus optional failure type and description strings.
 */
package com.netease.cloudmusic.core.webview.helper

interface IWebLifecycleObserver {
    fun onLifecycleChange(flag: Int, failedType: String?, failedDesc: String?)
}
