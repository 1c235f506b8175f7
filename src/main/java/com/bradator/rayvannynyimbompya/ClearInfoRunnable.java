/*
 * Closes the progress dialog on the given Audio296472 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.bradator.rayvannynyimbompya;

import android.widget.Toast;

final class ClearInfoRunnable implements Runnable {
    final Audio296472 activity;
    ClearInfoRunnable(Audio296472 activity) {
        super();
        this.activity = activity;

    }

    @Override
    public final void run() {
        activity.removeDialog(Audio296472.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
