package com.netease.cloudmusic.mini.net.okhttp3;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import javax.annotation.Nullable;

/**
 * Authenticates responses to HTTP authentication challenges.
 */
public interface Authenticator {
  /**
   * Never supplies credentials. It always returns null, so every authentication challenge is
   * treated as unsatisfiable.
   */
  Authenticator NONE = new Authenticator() {
    @Override public Request authenticate(@Nullable Route route, Response response) {
      return null;
    }
  };

  /**
   * Returns a request that includes a credential to satisfy an authentication challenge in {@code
   * response}. Returns null if the challenge cannot be satisfied.
   */
  @Nullable Request authenticate(@Nullable Route route, Response response) throws IOException;
}
