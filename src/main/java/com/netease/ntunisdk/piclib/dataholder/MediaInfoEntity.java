/*
 * A plain mutable holder with public fields and no checks, filled by loaders and handed to
 * listeners.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.net.Uri;

/**
 * One picked picture or video: where it is, its size and rotation, a video's duration (ms) and
 * cover file.
 */
public class MediaInfoEntity {
    public String absolutePath;
    public Uri uri;
    public int width;
    public int height;
    public int orientation;
    public long duration;
    public String cover;
}
