package com.bradator.rayvannynyimbompya;

import android.widget.Toast;

final class ClearInfoRunnable implements Runnable {
    final Audio296472 activity;
    ClearInfoRunnable(Audio296472 playlistManager) {
        super();
        activity = playlistManager;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
