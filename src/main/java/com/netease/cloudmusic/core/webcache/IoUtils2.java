package com.netease.cloudmusic.core.webcache;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils2 {

    private IoUtils2() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
