/*
 * Reply codes for extendFunc answers, each pairing a number with a fixed message; formatResult
 * writes both into the reply JSON.
 */
package com.netease.unisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloudmusic plug-in's reply codes for the game's extendFunc calls.
 */
public class CMConstant {

    public enum CMExtendCode {
        /**
         * These numbers are what callers receive as respCode, so changing one changes the
         * protocol.
         */
        SUCCESS(0, "success"),
        UNKNOWN_ERROR(1, "unknown error"),
        NO_EXIST_METHOD(2, "no such method"),
        PARAM_ERROR(3, "parameter error");

        public final int code;
        public final String msg;

        CMExtendCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        /** Writes the code into the reply as respCode and respMsg. */
        public static void formatResult(JSONObject result, CMExtendCode code) {
            // put here can only fail on a null key or a non-finite number, and neither occurs with
            // these constant keys and values, so the exception is dropped.
            try {
                result.put("respCode", code.code);
                result.put("respMsg", code.msg);
            } catch (JSONException ignored) {
            }
        }
    }
}
