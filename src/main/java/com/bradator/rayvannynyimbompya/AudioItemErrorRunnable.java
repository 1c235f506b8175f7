/*
 * Removes the owner's DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE dialog and shows
 * unable_to_get_track_info as a long toast; post it to the UI thread.
 */
package com.bradator.rayvannynyimbompya;

import android.widget.Toast;

final class AudioItemErrorRunnable implements Runnable {

	final Audio296428 owner;

	AudioItemErrorRunnable(Audio296428 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio296428.DIALOG_TRACK_INFO_PROGRESS_INDETERMINATE);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
