/*
 * Static HTTP helpers for a download: openConnection builds an unconnected request with timeouts
 * and optional headers, isContentTypeUnacceptable connects and checks the answer's media type
 * against a caller's set, and downloadToFile streams the body into a file while polling the task
 * for a cancel. downloadToFile disconnects the connection on every path, so nothing can use that
 * connection after it.
 */
package com.caltavex.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP steps of a download: open the connection, check the type of what it answers, write the
 * body to a file.
 */
final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Makes the connection without connecting; the first read of the answer connects.
     *
     * @param userAgent  Sent as User-Agent unless null
     * @return null if the URL is not an http or https one
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A file: or other non-HTTP URL gives a plain URLConnection and so null; an https URL
        // gives a subclass of HttpURLConnection and passes.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * Connects if needed. "text/html; charset=utf-8" matches "text/html". An answer with no type
     * is acceptable.
     */
    static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        // getContentType connects if needed and returns the Content-Type header as sent,
        // parameters included.
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        // True when the bare, lowercased type is in mimeTypes, so the collection lists the types
        // to refuse and its entries must be lowercase with no parameters; "Text/HTML;
        // charset=utf-8" becomes "text/html" and matches an entry "text/html".
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the answer's body to dest, telling the task of each part written. It stops when the
     * task is cancelled; a cancelled or failed download deletes what it wrote, so no partial file
     * is left. An answer such as 404 throws FileNotFoundException.
     */
    static void downloadToFile(HttpURLConnection connection, File dest, DownloadTask task) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            // -1 when the server sent no length, and also when the length exceeds int range; it is
            // passed on unchanged as the total.
            long total = connection.getContentLength();
            OutputStream out = new FileOutputStream(dest);
            boolean complete = false;
            try {
                // Progress is reported after each chunk of up to 8192 bytes with the running
                // total, e.g. 8192, then 16384.
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // The cancel check follows each read, so a cancel is noticed once the next read
                // returns and that chunk is not written.
                for (int n = in.read(buffer); n != -1 && !task.cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    task.onProgress(bytes, total);
                }
                // Only a loop that reached end of stream counts as complete; an exception skips
                // this line, so complete stays false and the finally deletes the partial file.
                complete = !task.cancelled;
            } finally {
                // The stream is closed before the delete so the file is no longer open when it is
                // removed.
                out.close();
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            // Runs even when getInputStream throws, e.g. FileNotFoundException on a 404, so the
            // connection is released on every path.
            connection.disconnect();
        }
    }
}
