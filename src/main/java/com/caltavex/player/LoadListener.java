package com.caltavex.player;

/**
 * Receives the result of a MetadataFetchTask on the UI thread.
 */
interface LoadListener {
    /**
     * The server's status, or StreamMetadata.empty() after onError.
     */
    void onLoaded(StreamMetadata metadata);

    /**
     * The status page could not be had: code is MetadataFetchTask.ERROR_UNREACHABLE (-1),
     * ERROR_HTTP (-2) or ERROR_CONTENT (-3), and url the stream URL the task was given.
     * onLoaded follows.
     */
    void onError(String url, int code);
}
