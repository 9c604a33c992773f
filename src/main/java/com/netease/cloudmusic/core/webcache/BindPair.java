/*
 * Plain holder pairing an input value with an output value, both longs.
 */
package com.netease.cloudmusic.core.webcache;

public class BindPair {

    public long input;

    public long output;

    @Override
    public String toString() {
        return "BindPair binding input " + input + " to output " + output;
    }
}
