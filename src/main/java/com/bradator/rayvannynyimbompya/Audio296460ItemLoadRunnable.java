/*
 * Fills the owning Audio296460's track-info fields from the item's title and description alone,
 * blanking the rest, after removing dialog 3 and stopping the title blink, then shows dialog 2.
 */
package com.bradator.rayvannynyimbompya;

final class Audio296460ItemLoadRunnable implements Runnable {

	final Audio296460 owner;
	final AudioItem item;

	Audio296460ItemLoadRunnable(Audio296460 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.updateRefreshMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
