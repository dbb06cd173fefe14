/*
 * Round-trips a Playlist through a JSON file in the app's private storage. A save-side instance is
 * built with the playlist and writes every field plus a "saved" time. A load-side instance first
 * calls load, which reads and parses the file and sets timestamp, and then calls toPlaylist, which
 * rebuilds the Playlist from the parsed object; toPlaylist therefore needs a finished load first.
 * state moves from PENDING to RUNNING and then to FINISHED or FAILED. A CANCELLED value set from
 * outside stops either job before its result is used.
 */
package com.caltavex.player;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a playlist as JSON in a file of the app's own, with the time it was saved, and loads it
 * back. A missing file makes load throw FileNotFoundException; a file that cannot be read or is
 * not a saved playlist, IOException. The playlist managers may cancel it from another thread
 * through state.
 */
final class PlaylistStorage {
    /**
     * When the loaded file was saved, in milliseconds since the epoch.
     */
    volatile long timestamp;
    /**
     * Volatile because other threads write CANCELLED to it. load and save check it between steps
     * and return early, leaving FINISHED unset.
     */
    volatile CancelState state = CancelState.PENDING;
    private Playlist playlist;
    /**
     * The object parsed by the last finished load. A load that is cancelled or fails does not
     * assign it.
     */
    private JSONObject json;

    /**
     * A storage to load from.
     */
    PlaylistStorage() {
    }

    /**
     * A storage to save this playlist.
     */
    PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    void load(Context context, String fileName) throws IOException {
        state = CancelState.RUNNING;
        try {
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // The cancel check runs after every 8192-byte chunk, so reading a large file stops
                // soon after a cancel.
                for (int n = in.read(buffer); n > 0 && state != CancelState.CANCELLED; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns without parsing and without throwing, so callers must check
            // isCancelled rather than wait for an exception.
            if (state == CancelState.CANCELLED) {
                return;
            }
            json = new JSONObject(text.toString("UTF-8"));
            // The save time comes from the required "saved" key. A file without that key throws
            // JSONException and counts as not a saved playlist.
            timestamp = json.getLong("saved");
            state = CancelState.FINISHED;
        } catch (JSONException e) {
            state = CancelState.FAILED;
            throw new IOException("Not a saved playlist: " + fileName, e);
        } catch (IOException e) {
            state = CancelState.FAILED;
            throw e;
        }
    }

    /**
     * @return The playlist that load read
     */
    Playlist toPlaylist(Context context) throws IOException {
        try {
            Playlist p = new Playlist(json.getString("id"), json.getString("title"));
            // Optional fields fall back to null or 0, because save's JSONObject.put drops any key
            // whose value is null.
            p.description = json.optString("description", null);
            p.timestamp = json.optLong("timestamp");
            p.category = json.optString("category", null);
            p.image = json.optString("image", null);
            p.flags = json.optInt("flags");
            p.language = json.optString("language", null);
            p.location = json.optString("location", null);
            p.creator = json.optString("creator", null);
            p.owner = json.optString("owner", null);
            // Enum names must match exactly. An unknown name throws IllegalArgumentException,
            // which the catch turns into the same IOException as a missing key.
            p.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = PlayerState.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                p.items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                        item.optString("description", null), AudioSourceType.valueOf(item.getString("type"))));
            }
            p.currentIndex = json.getInt("currentIndex");
            return p;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a saved playlist", e);
        }
    }

    void save(Context context, String fileName) throws IOException {
        state = CancelState.RUNNING;
        try {
            JSONObject out = new JSONObject();
            // The save time is taken when the JSON is built, just before the file is written.
            out.put("saved", System.currentTimeMillis());
            out.put("id", playlist.id);
            out.put("title", playlist.title);
            out.put("description", playlist.description);
            out.put("timestamp", playlist.timestamp);
            out.put("category", playlist.category);
            out.put("image", playlist.image);
            out.put("flags", playlist.flags);
            out.put("language", playlist.language);
            out.put("location", playlist.location);
            out.put("creator", playlist.creator);
            out.put("owner", playlist.owner);
            out.put("loadMode", playlist.loadMode.name());
            out.put("playlistMode", playlist.playlistMode.name());
            out.put("repeatMode", playlist.repeatMode.name());
            out.put("playerState", playlist.playerState.name());
            out.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getTrackType().name()));
            }
            out.put("items", items);
            // Checked after the JSON is built and before the file is opened, so a cancelled save
            // leaves any existing file as it was.
            if (state == CancelState.CANCELLED) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of the same name, and the file stays readable
            // only by the app.
            OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                file.write(out.toString().getBytes("UTF-8"));
            } finally {
                file.close();
            }
            state = CancelState.FINISHED;
        } catch (JSONException e) {
            state = CancelState.FAILED;
            throw new IOException("Cannot save playlist " + fileName, e);
        }
    }

    boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    boolean isFailed() {
        return state == CancelState.FAILED;
    }

    boolean isPending() {
        return state == CancelState.PENDING;
    }

    boolean isRunning() {
        return state == CancelState.RUNNING;
    }
}
