/*
 * Removes dialog 3 on the owning Audio296460 and shows the unable_to_get_track_info string as a
 * long toast; it must run on the UI thread.
 */
package com.bradator.rayvannynyimbompya;

import android.widget.Toast;

final class Audio296460ItemErrorRunnable implements Runnable {

	final Audio296460 owner;

	Audio296460ItemErrorRunnable(Audio296460 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
