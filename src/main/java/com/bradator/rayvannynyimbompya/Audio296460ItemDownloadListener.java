package com.bradator.rayvannynyimbompya;

final class Audio296460ItemDownloadListener implements TrackInfoTask.LoadCallback {

	final Audio296460 owner;
	final AudioItem item;

	Audio296460ItemDownloadListener(Audio296460 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only error codes -1 and -3 store the URL in owner.lastBadUrl; others are dropped.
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
