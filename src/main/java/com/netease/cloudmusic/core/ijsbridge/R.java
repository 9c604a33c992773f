package com.netease.cloudmusic.core.ijsbridge;

public final class R {
    private R() {}
}
