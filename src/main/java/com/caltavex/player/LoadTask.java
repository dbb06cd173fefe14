package com.caltavex.player;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (MetadataFetchTask, TagTask, AssetTagTask): a screen
 * keeps the running one so that it can cancel(true) it when the progress dialog is cancelled or
 * the screen is destroyed. A cancelled task delivers nothing.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
