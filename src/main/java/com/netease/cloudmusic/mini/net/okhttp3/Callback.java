package com.netease.cloudmusic.mini.net.okhttp3;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Receives notifications on an HTTP response for an enqueued {@link Call}.
 */
public interface Callback {
  /**
   * Called when the request could not be executed.
   */
  void onFailure(Call call, IOException e);

  /**
   * Called when the HTTP response was returned by the remote server.
   */
  void onResponse(Call call, Response response) throws IOException;
}
