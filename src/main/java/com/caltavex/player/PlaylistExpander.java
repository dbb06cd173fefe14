/*
 * Turns a station's parallel resource arrays, plus any ready-made items, into a Playlist, and
 * replaces each entry of type PLAYLIST with the streams that its remote .pls or .m3u file lists.
 * The setters only record values. build() copies them into a new Playlist, appends the withTracks
 * items, then walks the arrays in order, so item order follows array order. fetchStreams does the
 * network work and put places numbered .pls keys. state and connection are volatile because
 * cancel() runs on another thread: it marks the state and disconnects the open connection, so a
 * blocked read ends in an IOException that build() turns into null.
 */
package com.caltavex.player;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a playlist from a station's four track arrays (files, titles, descriptions, types). The
 * screens use it as a builder; the playlist managers use it on their worker thread to expand the
 * "playlist" entries: each one's .pls or .m3u file is fetched and the streams it lists take its
 * place. build() returns null if a fetch fails or the expansion is cancelled.
 */
final class PlaylistExpander {
    /**
     * Both timeouts are in milliseconds: 30 s to connect and 60 s for each read on every playlist
     * fetch.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * id and title start as empty strings, so a builder never given a path or name builds a
     * Playlist with an empty id and title rather than null ones.
     */
    private String id = "";
    private String title = "";
    private String description;
    private long timestamp;
    private String category;
    private String image;
    private int flags;
    private String language;
    private String location;
    private String creator;
    private String owner;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    /**
     * Moves from PENDING to RUNNING when build() starts, then to FINISHED or FAILED. cancel() may
     * set CANCELLED at any time, and a later failure does not replace it with FAILED.
     */
    private volatile CancelState state = CancelState.PENDING;
    /**
     * The connection of the fetch in progress, or null between fetches. It is published in this
     * field so that cancel() on another thread can disconnect it.
     */
    private volatile HttpURLConnection connection;

    /**
     * A builder for a screen; its playlist's id comes from setPath.
     */
    PlaylistExpander(Context context) {
    }

    /**
     * An expander for a playlist manager, for the playlist with this id and title.
     */
    PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @param path  "<folder>/<name>": the playlist's id; the name is its title
     */
    PlaylistExpander setPath(String path) {
        id = path;
        // The title is everything after the last '/', e.g. "Radio/station" gives "station". A path
        // with no '/' gives lastIndexOf -1, so the whole path becomes the title.
        title = path.substring(path.lastIndexOf('/') + 1);
        return this;
    }

    PlaylistExpander setName(String name) {
        title = name;
        return this;
    }

    PlaylistExpander setResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                res.getStringArray(descriptionsId), res.getStringArray(typesId));
    }

    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The arrays are kept as given, not copied. titles, descriptions and types are read at the
        // same index as files, so each must be at least as long as files.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    PlaylistExpander withTracks(List<AudioItem> items) {
        // These ready items go into the playlist ahead of every entry taken from the arrays.
        tracks.addAll(items);
        return this;
    }

    PlaylistExpander setLoadMode(PlaylistLoadMode mode) {
        loadMode = mode;
        return this;
    }

    PlaylistExpander setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    /**
     * @param className  The screen that owns the playlist
     */
    PlaylistExpander setOwner(String className) {
        owner = className;
        return this;
    }

    PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistExpander setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    PlaylistExpander setImage(String image) {
        this.image = image;
        return this;
    }

    PlaylistExpander setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    PlaylistExpander setLanguage(String language) {
        this.language = language;
        return this;
    }

    PlaylistExpander setLocation(String location) {
        this.location = location;
        return this;
    }

    PlaylistExpander setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    /**
     * @return The playlist, or null if a "playlist" entry could not be fetched or the expansion
     * was cancelled
     */
    Playlist build() {
        // A cancel() that arrives before build() starts makes it return null without touching the
        // network.
        if (state == CancelState.CANCELLED) {
            return null;
        }
        state = CancelState.RUNNING;
        Playlist playlist = new Playlist(id, title);
        playlist.description = description;
        playlist.timestamp = timestamp;
        playlist.category = category;
        playlist.image = image;
        playlist.flags = flags;
        playlist.language = language;
        playlist.location = location;
        playlist.creator = creator;
        playlist.owner = owner;
        playlist.loadMode = loadMode;
        playlist.playlistMode = playlistMode;
        playlist.repeatMode = repeatMode;
        playlist.items.addAll(tracks);
        try {
            // The loop condition checks for cancellation before each entry, so a cancel during one
            // fetch stops the next entry from starting.
            for (int i = 0; i < files.length && state != CancelState.CANCELLED; i++) {
                // An entry of type PLAYLIST is replaced by zero or more streams. Every other entry
                // becomes exactly one item of its own parsed type.
                AudioSourceType type = AudioSourceType.parse(types[i]);
                if (type == AudioSourceType.PLAYLIST) {
                    fetchStreams(files[i], titles[i], descriptions[i], playlist.items);
                } else {
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        } catch (IOException e) {
            // When cancel() disconnects the connection, the failure surfaces here as an
            // IOException. Keeping CANCELLED lets isCancelled tell a cancelled expansion from a
            // failed one.
            if (state != CancelState.CANCELLED) {
                state = CancelState.FAILED;
            }
            return null;
        }
        // A cancel that lands during the last entry, after its fetch has returned, still makes the
        // result null.
        if (state == CancelState.CANCELLED) {
            return null;
        }
        state = CancelState.FINISHED;
        return playlist;
    }

    /**
     * Reads a .pls (FileN=, TitleN=) or .m3u (URL lines, #EXTINF titles) file and adds a stream
     * for each URL it lists, titled as the file titles it or else as the entry.
     */
    private void fetchStreams(String url, String title, String description, List<AudioItem> out) throws IOException {
        // The connection is stored in the field before any network call, so cancel() can reach it
        // from the start of the fetch.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        try {
            // Any status other than 200 fails the whole build through this IOException, whose
            // message carries the status and the URL.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            List<String> urls = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // pls turns on at a [playlist] header, matched ignoring case. Until then every
            // non-empty line that does not start with '#' is read as an m3u URL. After it, only
            // FileN and TitleN lines add anything.
            boolean pls = false;
            String extinf = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.equalsIgnoreCase("[playlist]")) {
                    pls = true;
                } else if (pls && line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
                    put(urls, line.substring(4, eq), line.substring(eq + 1).trim());
                } else if (pls && line.regionMatches(true, 0, "Title", 0, 5) && eq > 5) {
                    put(names, line.substring(5, eq), line.substring(eq + 1).trim());
                } else if (line.startsWith("#EXTINF") && line.indexOf(',') > 0) {
                    extinf = line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    urls.add(line);
                    names.add(extinf);
                    extinf = null;
                }
            }
            // Gaps left by put, e.g. File1 and File3 with no File2, are null URLs that the check
            // below skips. Every stream takes the entry's description and the STREAM type.
            for (int i = 0; i < urls.size(); i++) {
                String name = i < names.size() && names.get(i) != null && names.get(i).length() > 0 ? names.get(i) : title;
                if (urls.get(i) != null) {
                    out.add(new AudioItem(urls.get(i), name, description, AudioSourceType.STREAM));
                }
            }
        } finally {
            // Runs after success and failure alike. Clearing the field means cancel() no longer
            // sees a finished connection.
            conn.disconnect();
            connection = null;
        }
    }

    /**
     * Puts a value at the 1-based position a .pls key gives, growing the list as needed.
     */
    private static void put(List<String> list, String number, String value) throws IOException {
        int index;
        try {
            // Keys are 1-based, so "3" gives index 2. A key that is not a number, such as
            // "FileX=", fails the build with an IOException.
            index = Integer.parseInt(number.trim()) - 1;
        } catch (NumberFormatException e) {
            throw new IOException("Bad playlist line: " + number);
        }
        // Pads the list with nulls up to the index. For example, an empty list and index 2 become
        // [null, null, value].
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    void cancel() {
        state = CancelState.CANCELLED;
        // The volatile field is read once into a local, so the null check and the disconnect act
        // on the same object even if fetchStreams clears the field meanwhile.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    boolean isPending() {
        return state == CancelState.PENDING;
    }

    boolean isRunning() {
        return state == CancelState.RUNNING;
    }
}
