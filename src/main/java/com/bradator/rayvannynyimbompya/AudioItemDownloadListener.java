package com.bradator.rayvannynyimbompya;

final class AudioItemDownloadListener implements TrackInfoTask.LoadCallback {

	final Audio296428 owner;
	final AudioItem item;

	AudioItemDownloadListener(Audio296428 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only error codes -1 and -3 keep the URL in owner.lastBadUrl; others are
		// ignored.
		switch (errorCode) {
			case -1:
			case -3:
				owner.lastBadUrl = url;
				break;
		}
	}

	@Override
	public void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}
}
