/*
 * Declares the events CCRecorder reports to a registered listener (start, stop, failure) and the
 * negative error codes it returns and reports.
 */
package com.netease.cc.screen_record.codec;

public interface IRecordCallback {
    public static final int  ERROR_PERMISSION_REJECT  = -1;
    public static final int  ERROR_PROJECTION_NULL    = -2;
    public static final int  ERROR_INVALID_PARAM      = -3;
    public static final int  ERROR_START_FOR_NOT_INIT = -4;
    public static final int  ERROR_STOP_FOR_NOT_START = -5;
    /**
     * Sent through onError when ScreenRecorder stops with an error.
     */
    public static final int  ERROR_IN_RECORDING = -6;

    public void onStart();
    public void onError(int code, String reason);
    public void onStop();
}
