/*
 * Runs a MediaMetadataRetriever off the main thread on the first URL passed to execute and hands
 * the result to an InfoCallback in onPostExecute. readTags and release are static, so other code
 * with a retriever reads tags and frees it the same way.
 */
package com.bradator.rayvannynyimbompya;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file. The callback gets them, or null
 * when they could not be read, on the main thread.
 */
final class AudioInfoTask extends PlaylistAsyncTask<String, TrackInfo> {

    private final InfoCallback callback;

    AudioInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no HTTP headers. Only urls[0] is used. An unreachable or
            // unsupported source throws IllegalArgumentException or another RuntimeException.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The tags of the retriever's data source; shared with ImageTask. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // A tag the file does not carry comes back as null and is stored as it is.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
