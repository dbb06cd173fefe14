/*
 * Links one download's byte loop to FileDownloader: the loop reads cancelled and calls onProgress,
 * which passes the counts on with the URI.
 */
package com.caltavex.player;

/**
 * The running download of FileDownloader: HttpUtils.downloadToFile reports its progress here and
 * stops once cancelled is set, which the main thread does.
 */
final class DownloadTask {
    final FileDownloader downloader;
    final String fromUri;
    /**
     * volatile, so a cancel set on the main thread is seen by the download thread after its next
     * read.
     */
    volatile boolean cancelled;

    DownloadTask(FileDownloader downloader, String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    /**
     * @param totalBytes  The length the server gave, or -1 if it gave none
     */
    void onProgress(long bytes, long totalBytes) {
        downloader.broadcastProgress(fromUri, bytes, totalBytes);
    }
}
