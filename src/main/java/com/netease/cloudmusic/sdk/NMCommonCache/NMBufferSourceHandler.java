/*
 * Callback the native buffer source uses to report cache progress for its song, and to report a
 * position when preloading is done.
 */
package com.netease.cloudmusic.sdk.NMCommonCache;

/**
 * Told by the native buffer source how far the cached bytes of its song reach.
 */
public interface NMBufferSourceHandler {
    /**
     * @param position   bytes of the song cached so far
     * @param isComplete whether the whole song is cached
     */
    void OnSourceProgress(long position, boolean isComplete);

    void OnSourcePreloadDone(long position);
}
