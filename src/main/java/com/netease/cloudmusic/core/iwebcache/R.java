package com.netease.cloudmusic.core.iwebcache;

public final class R {
    private R() {}
}
