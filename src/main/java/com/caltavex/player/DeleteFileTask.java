/*
 * Runs File.delete on a background thread and hands its boolean to the listener on the main
 * thread.
 */
package com.caltavex.player;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path). The result goes to the listener.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCompleteListener listener;

    DeleteFileTask(DeleteCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is read; false comes back when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteComplete(deleted);
    }
}
