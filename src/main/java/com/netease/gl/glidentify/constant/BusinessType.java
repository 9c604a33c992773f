/*
 * Two business kinds, each carrying the lower-case string that getValue hands to request building.
 */
package com.netease.gl.glidentify.constant;

/**
 * The business an identify flow runs for; its value goes into the appeal page's query.
 */
public enum BusinessType {
    LOGIN("login"),
    PAY("pay");

    private final String value;

    BusinessType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
