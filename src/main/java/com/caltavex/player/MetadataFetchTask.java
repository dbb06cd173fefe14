/*
 * doInBackground runs off the main thread, builds the status-page URL from the stream URL, reads
 * and parses the page, and records any failure as a code in the error field; onPostExecute then
 * runs on the main thread and reports through the listener. url and error are written only by
 * doInBackground and read by onPostExecute, and error stays 0 on success, so one instance serves
 * one execute.
 */
package com.caltavex.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of a live stream's server: execute(streamUrl) fetches the SHOUTcast-style
 * status page /7.html of the stream's server (same scheme, host and port) and parses the seven
 * fields of its body, current,status,peak,max,unique,bitrate,songtitle (the song title is
 * everything after the sixth comma, commas included).
 *
 * On failure the listener gets onError(streamUrl, code) and then StreamMetadata.empty() through
 * onLoaded, so the screen's progress dialog still closes. The screens remember the URL for
 * ERROR_UNREACHABLE and ERROR_CONTENT and do not fetch it again; ERROR_HTTP, an answer such as a
 * busy server's, may pass.
 */
final class MetadataFetchTask extends LoadTask<String, StreamMetadata> {
    /** The URL is not one to fetch, or its server cannot be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answers the status page with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not in the seven-field form. */
    static final int ERROR_CONTENT = -3;

    /**
     * Used for both the connect and each read, so a silent server gives up with ERROR_UNREACHABLE
     * after 15 seconds at a step.
     */
    private static final int TIMEOUT_MS = 15000;

    private final LoadListener listener;
    private String url;
    /**
     * 0 means success; each failure sets one negative code just before returning the empty
     * metadata.
     */
    private int error;

    MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it ends as
            // ERROR_UNREACHABLE.
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the stream instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode connects and sends the request; any status other than 200 is
                // ERROR_HTTP and the body is never read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return StreamMetadata.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                // The finally disconnects on both the early return and a failed read.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Connect and read failures, timeouts included, all land here.
            error = ERROR_UNREACHABLE;
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_CONTENT;
            return StreamMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // onError comes before onLoaded, so a listener has the code before the empty metadata
        // arrives.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // All bytes are gathered first and decoded once as UTF-8, so a multibyte character
            // split across two reads stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            in.close();
        }
    }

    /**
     * @return The metadata of the body's seven fields, or null when the page has no body or the
     *         body is not in that form
     */
    private static StreamMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // The tags match only exactly and in lowercase; "<BODY>" or "<body class=...>" is not
        // found and gives null.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas in the song title: "3,1,10,100,3,128,Artist, Song" gives the
        // last field "Artist, Song"; only the six numbers are trimmed, the title keeps its spaces.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // A non-integer in any of the first six fields, an empty one included, makes the whole
            // page ERROR_CONTENT.
            return null;
        }
    }
}
