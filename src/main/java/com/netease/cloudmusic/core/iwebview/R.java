package com.netease.cloudmusic.core.iwebview;

public final class R {
    private R() {}
}
