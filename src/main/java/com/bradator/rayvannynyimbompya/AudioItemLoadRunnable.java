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
		owner.removeDialog(3);
		Audio296428.access$5300(owner);
		Audio296428.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio296428.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
