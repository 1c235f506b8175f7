package com.bradator.rayvannynyimbompya;

final class Audio296460ItemDownloadListener implements TrackInfoTask.LoadCallback {

	final Audio296460 owner;
	final AudioItem item;

	Audio296460ItemDownloadListener(Audio296460 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String html, int errorCode) {
		// Only error codes -1 and -3 store the returned HTML in owner.lastBadHtml; others are
		// dropped.
		switch (errorCode) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				break;
		}
	}

	@Override
	public void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}
}
