package com.netease.cloudmusic.core.jsbridge;

public final class R {
    private R() {}
}
