/*
 * Closes the progress dialog, calls resetBlink and startRefreshSpinner on the activity, fills its
 * track info fields from the given AudioItem, refreshes the views and opens the info dialog.
 */
package com.bradator.rayvannynyimbompya;

final class FallbackInfoRunnable implements Runnable {
    final Audio296472 activity;
    final AudioItem item;

    FallbackInfoRunnable(Audio296472 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio296472.DIALOG_PROGRESS);
        activity.resetBlink();
        activity.startRefreshSpinner();
        activity.trackInfoTitle = item.title;

        // Only title and description come from the item, so the other fields are blanked and keep
        // nothing from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio296472.DIALOG_INFO);



    }
}
