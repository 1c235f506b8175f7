/*
 * Runs File.delete on every given path in the background and passes one combined result to an
 * optional callback.
 */
package com.bradator.rayvannynyimbompya;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread and reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // With &= a failed delete does not stop the loop; the result is true only if every
            // delete worked, and an empty path list gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
