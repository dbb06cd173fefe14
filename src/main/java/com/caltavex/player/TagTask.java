/*
 * Reads an audio file's artist, album and year on a background thread with a
 * MediaMetadataRetriever. It hands the resulting TrackInfo, or null on failure, to the listener
 * given at construction.
 */
package com.caltavex.player;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file: execute(uri), where uri is a file path or a URL. The listener
 * gets the TrackInfo, or null when the file cannot be read.
 */
final class TagTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    TagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from setDataSource or from reading the tags, such as for an
            // unreadable path, becomes a null result instead of failing the task.
            return null;
        } finally {
            // Runs on both paths, so the retriever is freed whether reading succeeded or not.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
