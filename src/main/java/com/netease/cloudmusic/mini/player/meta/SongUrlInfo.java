/*
 * URL info for a song that extends UrlInfo with free-trial data: the trial window in seconds and
 * the trial privilege. Both start null and are plain getter/setter pairs, and this privilege is a
 * separate object from the one MusicInfo keeps directly.
 */
package com.netease.cloudmusic.mini.player.meta;

import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialInfo;
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege;

public class SongUrlInfo extends UrlInfo {
    /**
     * 试听信息
     */
    private FreeTrialInfo freeTrialInfo;
    /**
     * 试听权限信息
     */
    private FreeTrialPrivilege freeTrialPrivilege;

    public FreeTrialInfo getFreeTrialInfo() {
        return freeTrialInfo;
    }

    public void setFreeTrialInfo(FreeTrialInfo freeTrialInfo) {
        this.freeTrialInfo = freeTrialInfo;
    }

    public FreeTrialPrivilege getFreeTrialPrivilege() {
        return freeTrialPrivilege;
    }

    public void setFreeTrialPrivilege(FreeTrialPrivilege freeTrialPrivilege) {
        this.freeTrialPrivilege = freeTrialPrivilege;
    }
}
