/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base): told when a channel has
 * finished its init, with the channel's code.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
