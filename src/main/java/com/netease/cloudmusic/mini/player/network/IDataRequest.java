/*
 * A cancellable request whose play call returns the stream response.
 */
package com.netease.cloudmusic.mini.player.network;

public interface IDataRequest {
    IDataResponse play();

    void cancel();

    boolean isCanceled();
}
