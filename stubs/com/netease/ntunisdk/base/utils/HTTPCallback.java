/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base.utils): the answer of an
 * HTTPQueue request, handed over with the item's transParam.
 */
package com.netease.ntunisdk.base.utils;

public interface HTTPCallback {
    /** result: the response body, empty when the request failed. */
    boolean processResult(String result, String transParam);
}
