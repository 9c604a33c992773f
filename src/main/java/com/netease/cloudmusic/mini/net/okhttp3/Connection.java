package com.netease.cloudmusic.mini.net.okhttp3;

import java.net.Socket;

import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Route;

import javax.annotation.Nullable;

/**
 * An HTTP, HTTPS, or HTTPS+HTTP/2 connection.
 */
public interface Connection {
  /** Returns the route used by this connection. */
  Route route();

  /**
   * The socket that carries this connection.
   */
  Socket socket();

  /**
   * Returns the TLS handshake used to establish this connection, or null if there is none.
   */
  @Nullable Handshake handshake();

  /**
   * Returns the protocol negotiated by this connection.
   */
  Protocol protocol();
}
