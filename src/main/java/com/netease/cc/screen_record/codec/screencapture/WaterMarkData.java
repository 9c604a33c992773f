/*
 * Holds the built-in watermark image as a single base64 PNG string constant; there is no logic.
 */
package com.netease.cc.screen_record.codec.screencapture;

/**
 * The recorder's built-in watermark, a PNG in base64 (Base64.DEFAULT): a plain placeholder, an
 * orange bar of 96x32 pixels.
 */
public class WaterMarkData {
    public static final String base64WaterMarkString =
            "iVBORw0KGgoAAAANSUhEUgAAAGAAAAAgCAYAAADtwH1UAAAASklEQVR42u3RMREAAAjEsPd/CMMViGBgyVADTabS+ismAAAgAAAEAIAAABAAAAIAQAAACAAAAQAgAAAEAIAAABAAAAIAQAAA6N4C65Tllty7G7gAAAAASUVORK5CYII=";
}
