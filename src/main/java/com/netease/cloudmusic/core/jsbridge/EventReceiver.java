/*
 * Callback that Dispatcher.dispatchEvent calls with an event name and its data string.
 */
package com.netease.cloudmusic.core.jsbridge;

public interface EventReceiver {

    void onEvent(String event, String sender);
}
