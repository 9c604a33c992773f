/*
 * Auth outcome pairing a status with the code carried by the auth broadcast.
 */
package com.netease.cloudmusic.opensdk.commonv2;

public class AuthResult extends Result {
    private String code;

    AuthResult(int status, String code) {
        super(status);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
