package com.netease.cloudmusic.mini.player.audio.base.bridge;

public final class R {

  private R() {}
}
