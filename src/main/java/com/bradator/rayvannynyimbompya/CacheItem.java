/*
 * Holds one cache entry's state, file path, persisted flag and playback position, all public and
 * mutable; empty() gives the defaults NONE, empty path, false and 0.
 */
package com.bradator.rayvannynyimbompya;

/** State of one audio cache entry, keyed by its source URI in an AudioCacheMap. */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Full path of the cached file, empty when none. */
    public String fileName = "";
    /** The downloaded file is kept. */
    public boolean persisted;
    /** Playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies all four fields into a new instance, so later changes to either object do not reach
     * the other.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.persisted = persisted;
        item.progress = progress;
        return item;
    }
}
