/*
 * When track info arrives, removes dialog 3, stops the title blink and fills the owner's fields.
 * Title and description come from the item; artist, album and year come from trackInfo, or stay
 * blank when it is null. It then refreshes the views and menu and shows dialog 2.
 */
package com.bradator.rayvannynyimbompya;

final class Audio296460ItemLoadCallback implements InfoCallback {

	final Audio296460 owner;
	final AudioItem item;

	Audio296460ItemLoadCallback(Audio296460 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTitleBlink();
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
		owner.updateRefreshMenu();
		owner.showDialog(2);
	}
}
