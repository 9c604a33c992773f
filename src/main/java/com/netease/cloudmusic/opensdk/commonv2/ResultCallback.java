/*
 * Listener for one Result subtype; AuthApi calls it on matching-state broadcasts.
 */
package com.netease.cloudmusic.opensdk.commonv2;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
