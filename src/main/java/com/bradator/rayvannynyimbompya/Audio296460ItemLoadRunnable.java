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
		Audio296460.access$5300(owner);
		Audio296460.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio296460.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
