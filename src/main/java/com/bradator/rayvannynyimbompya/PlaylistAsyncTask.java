package com.bradator.rayvannynyimbompya;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the track info dialog. The activities hold the
 * running one in a field of this type so they can cancel it.
 */
abstract class PlaylistAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
