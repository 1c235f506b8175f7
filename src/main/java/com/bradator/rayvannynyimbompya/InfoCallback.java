package com.bradator.rayvannynyimbompya;

/** Receives the tags read by ImageTask or AudioInfoTask, on the main thread. */
interface InfoCallback {
    /** @param info the tags, or null when they could not be read */
    void onTrackInfo(TrackInfo info);
}
