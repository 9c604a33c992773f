package com.netease.cloudmusic.core.webcache;

public final class R {
    private R() {
    }
}
