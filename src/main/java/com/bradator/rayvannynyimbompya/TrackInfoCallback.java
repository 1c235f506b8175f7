/*
 * Passes a track's stream status to the Audio296472 instance for its item. Because TrackInfoTask
 * calls onLoaded after every onError, showTrackInfo still runs after a failure, with the empty
 * result.
 */
package com.bradator.rayvannynyimbompya;

final class TrackInfoCallback implements TrackInfoTask.LoadCallback {
    final Audio296472 activity;
    final AudioItem item;

    TrackInfoCallback(Audio296472 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int type) {

        // Only status types -3 and -1 keep their URL on the activity. Other types are ignored.
        if ((type == -3) || (type == -1)) {
            activity.lastBadUrl = url;

        }

    }
}
