/*
 * Receives the tags AudioInfoTask read for one track and shows them in the activity's track-info
 * dialog. It closes the progress dialog, fills the activity's track-info fields from the item and
 * the tags, updates the views and opens the info dialog. It runs on the main thread, as the task's
 * onPostExecute.
 */
package com.bradator.rayvannynyimbompya;

final class AudioInfoCallback implements InfoCallback {
    final Audio296472 activity;
    final AudioItem item;

    AudioInfoCallback(Audio296472 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The fields are filled and the views updated before showDialog, so the dialog opens with
        // this track's values.
        activity.removeDialog(Audio296472.DIALOG_PROGRESS);
        activity.resetBlink();
        // The title comes from the playlist item, not from the tags.
        activity.trackInfoTitle = item.title;


        // A null info clears artist, album and year, so values from a previously shown track do
        // not remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;

        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }

        // The Shoutcast field is always cleared for these items.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.startRefreshSpinner();
        activity.showDialog(Audio296472.DIALOG_INFO);



    }
}
