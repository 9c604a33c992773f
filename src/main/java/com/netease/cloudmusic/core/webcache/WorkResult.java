/*
 * The steps here answer CODE_SUCCESS with their dest in output, and 2 with a null output for every
 * failure.
 */
package com.netease.cloudmusic.core.webcache;

import android.os.Bundle;

/**
 * What a worker answers: code 1 is success, any other code a failure; output may be null.
 */
public class WorkResult {

    public static final int CODE_SUCCESS = 1;

    public final int code;
    public final Bundle output;

    public WorkResult(int code, Bundle output) {
        this.code = code;
        this.output = output;
    }
}
