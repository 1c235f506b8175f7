/*
 * Holds a stream server's listener counts, bitrate and current song. TrackInfoTask sets the counts
 * after construction and always gives its callback either such a result or the shared empty one.
 */
package com.bradator.rayvannynyimbompya;

/**
 * Status of a live stream's server, read from its status page by TrackInfoTask. empty() is the
 * one shared instance meaning no status, and callers compare it by reference.
 */
final class LoadResult {
    /**
     * Its counts stay zero, so it reads as offline.
     */
    private static final LoadResult EMPTY = new LoadResult("");

    /** Non-zero when the stream is online. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String description;

    LoadResult(String description) {
        this.description = description;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** The song the stream is playing now; never null. */
    String getDescription() {
        return description;
    }
}
