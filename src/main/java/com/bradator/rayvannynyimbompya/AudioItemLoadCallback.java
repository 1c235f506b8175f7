/*
 * Replaces the owner's progress dialog with DIALOG_TRACK_INFO. Before that, it takes title and
 * description from the item, takes artist, album and year from trackInfo or leaves them blank when
 * it is null, always blanks shoutcast, and refreshes the views.
 */
package com.bradator.rayvannynyimbompya;

final class AudioItemLoadCallback implements InfoCallback {

	final Audio296428 owner;
	final AudioItem item;

	AudioItemLoadCallback(Audio296428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio296428.DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showRefreshProgress();
		owner.showDialog(Audio296428.DIALOG_TRACK_INFO);
	}
}
