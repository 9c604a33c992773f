/*
 * Serializable trial window stored in whole seconds, with getters that convert it to milliseconds.
 */
package com.netease.cloudmusic.mini.player.meta.freetrail;

import java.io.Serializable;

/**
 * description : 免费试听信息，单位为秒
 */
public class FreeTrialInfo implements Serializable {
    private static final long serialVersionUID = -4931600998747710816L;
    /**
     * 试听起始
     */
    private int start;
    /**
     * 试听结束
     */
    private int end;

    /**
     * 单位毫秒
     */
    public int getStartMillisecond() {
        // int multiplication: 30 s gives 30000 ms; values above 2147483 seconds overflow int.
        return start * 1000;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * 单位毫秒
     */
    public int getEndMillisecond() {
        // Same conversion as the start: an end of 45 s returns 45000 ms.
        return end * 1000;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
