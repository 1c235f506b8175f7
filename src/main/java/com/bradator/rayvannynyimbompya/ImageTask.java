/*
 * Reads the artist, album and year tags of an asset on the AsyncTask worker thread and passes
 * them, or null, to the InfoCallback on the main thread. The task owns the descriptor it is given:
 * it closes it and releases the retriever whether reading succeeds or fails.
 */
package com.bradator.rayvannynyimbompya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an audio asset bundled with the app, opened with
 * AssetManager.openFd. The callback gets them, or null when they could not be read, on the main
 * thread.
 */
final class ImageTask extends PlaylistAsyncTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    ImageTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's bytes inside the file the descriptor
            // points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return AudioInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure of the source or the tag read reaches the callback as null.
            return null;
        } finally {
            AudioInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
