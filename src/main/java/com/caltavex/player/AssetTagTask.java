/*
 * Reads the audio tags of a slice of an asset and hands them to a listener. doInBackground points
 * a MediaMetadataRetriever at the descriptor and builds the TrackInfo while the retriever still
 * holds that source. On every path it then frees the retriever and closes the descriptor.
 * onPostExecute passes the result, which may be null, to the listener given at construction.
 */
package com.caltavex.player;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the assets: execute(getAssets().openFd(path)). The task
 * closes the descriptor. The listener gets the TrackInfo, or null when the file cannot be read.
 */
final class AssetTagTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is read and closed.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into the
            // packed app file rather than at a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects surfaces as a runtime exception and reaches the
            // listener as null.
            return null;
        } finally {
            // Runs on every path, including after a successful return, so neither the retriever
            // nor the descriptor outlives the call.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
