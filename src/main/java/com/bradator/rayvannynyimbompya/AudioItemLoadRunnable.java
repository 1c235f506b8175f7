/*
 * Shows DIALOG_TRACK_INFO for the item without fetched details. It removes the progress dialog,
 * stops blinking, takes title and description from the item and blanks the other fields before
 * updateTrackInfoViews runs.
 */
package com.bradator.rayvannynyimbompya;

final class AudioItemLoadRunnable implements Runnable {

	final Audio296428 owner;
	final AudioItem item;

	AudioItemLoadRunnable(Audio296428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio296428.DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE);
		owner.stopBlinking();
		owner.showRefreshProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio296428.DIALOG_TRACK_INFO);
	}
}
