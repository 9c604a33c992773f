/*
 * Base result holding an int status from the STATUS_ codes: 1 success, -1 cancel, 0 unknown error.
 */
package com.netease.cloudmusic.opensdk.commonv2;

public class Result {
    /**
     * 未知错误
     */
    public static final int STATUS_UNKNOWN_ERROR = 0;

    /**
     * 操作成功
     */
    public static final int STATUS_OK = 1;

    /**
     * 操作取消
     */
    public static final int STATUS_CANCEL = -1;

    private int status;

    public Result(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
