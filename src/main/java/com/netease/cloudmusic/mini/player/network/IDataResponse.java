/*
 * Response of a data request: status code, message, body stream and content headers as strings.
 */
package com.netease.cloudmusic.mini.player.network;

import java.io.InputStream;

public interface IDataResponse {
    int code();

    String message();

    InputStream byteStream();

    String contentType();

    String contentLengthStr();

    String contentRange();
}
