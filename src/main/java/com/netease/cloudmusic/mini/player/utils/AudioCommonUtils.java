package com.netease.cloudmusic.mini.player.utils;

public class AudioCommonUtils {

    // pid of the process hosting the play service
    public static int myPid;

    /**
     * True only in a process that stored its own pid in myPid. Static state is per process and
     * starts at 0.
     */
    public static boolean isPlayServiceProcess() {
        return myPid == android.os.Process.myPid();
    }
}
