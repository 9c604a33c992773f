package com.netease.cloudmusic.mini.player.audio.base.core;

public final class R {

  private R() {}
}
