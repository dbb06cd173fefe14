/*
 * Holds a station's tracks and a cursor into them: currentIndex is -1 when no track is current,
 * and next and previous move it according to playlistMode and repeatMode. Identity is the id
 * alone, which isSameAs and canReplaceWith use to decide whether one copy may take another's
 * place, while matches also compares the tracks in order. The same object is shared with
 * AudioService through setPlaylist and with PlaylistAdapter, so a change to its index or state
 * shows in both.
 */
package com.caltavex.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks with the current one, how to move between them (sequential or shuffle,
 * repeat off, one track or all tracks) and the last player state the screen saw. Its id is the
 * path that the screen gives the builder, "<folder>/<name>"; the folder holds the station's asset
 * tracks.
 */
final class Playlist {
    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    final String id;
    final String title;
    /**
     * getTracks returns this list itself, so a caller that adds or removes tracks changes the
     * playlist.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    String description;
    long timestamp;
    String category;
    String image;
    int flags;
    String language;
    String location;
    String creator;
    String owner;
    /**
     * New playlists start sequential, without repeat, stopped and with no current track.
     */
    PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    /**
     * -1 means no current track; next and previous also set -1 when they run off an end without
     * ALL_TRACKS.
     */
    int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return true if the track types array lists a playlist, which the playlist manager has to
     * fetch and expand before the station can show it
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        // True as soon as one entry parses as PLAYLIST; an empty types array gives false.
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioSourceType.parse(type) == AudioSourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare playlists; there is nothing to prepare.
     */
    static void prepareCompare() {
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    /**
     * @return The part of the id before its last '/', or "" if it has none
     */
    String getFolder() {
        int slash = id.lastIndexOf('/');
        // For "rock/station" this gives "rock"; for "a/b/c" it gives "a/b".
        return slash < 0 ? "" : id.substring(0, slash);
    }

    String getDescription() {
        return description;
    }

    long getTimestamp() {
        return timestamp;
    }

    String getCategory() {
        return category;
    }

    String getImage() {
        return image;
    }

    int getFlags() {
        return flags;
    }

    String getLanguage() {
        return language;
    }

    String getLocation() {
        return location;
    }

    String getCreator() {
        return creator;
    }

    List<AudioItem> getTracks() {
        return items;
    }

    PlaylistLoadMode getLoadMode() {
        return loadMode;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1; isValidIndex checks that
        // range.
        return items.get(index);
    }

    String getItemUri(int index) {
        return items.get(index).getUri();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // The -1 test keeps any row from counting as current while there is no current track.
        return index != -1 && index == currentIndex;
    }

    /**
     * @return The current item, or null if there is none
     */
    AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches rather than equals and returns the first match, so duplicates
            // resolve to the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, and among duplicate URIs the first wins.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK; past the last
     * track the list starts over under ALL_TRACKS and otherwise has no current track (-1). In
     * shuffle mode any other track may come next.
     */
    void next(AdvanceMode mode) {
        // Only an automatic advance repeats the track under ONE_TRACK; a user skip moves on, and
        // so does an advance with no valid current track.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Shuffle ignores the repeat mode and never runs off an end.
        if (shuffle()) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // With 3 tracks at index 2, ALL_TRACKS goes to 0 and the other modes to -1; from -1
            // the next index is 0, and an empty list always ends at -1.
            index = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
        }
        currentIndex = index;
    }

    /**
     * Moves to the previous track; before the first, to the last under ALL_TRACKS and otherwise
     * to none (-1).
     */
    void previous() {
        if (shuffle()) {
            return;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            // From index 0, or from -1, ALL_TRACKS goes to the last track; on an empty list size()
            // - 1 gives -1 as well.
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : -1;
        }
        currentIndex = index;
    }

    private boolean shuffle() {
        // With fewer than two tracks shuffle does nothing and the caller steps sequentially.
        if (playlistMode != PlaylistMode.SHUFFLE || items.size() < 2) {
            return false;
        }
        int index = RANDOM.nextInt(items.size() - 1);
        // The draw covers size() - 1 slots and skips over the current index, so the current track
        // never comes again: with 4 tracks at index 1, a draw of 0 stays 0 while 1 and 2 become 2
        // and 3.
        currentIndex = index >= currentIndex ? index + 1 : index;
        return true;
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * @return true if the other is the same playlist (the same id), whatever its tracks or state
     */
    boolean isSameAs(Playlist other) {
        // Compares ids only, so two copies loaded separately count as the same playlist.
        return other != null && id.equals(other.id);
    }

    /**
     * @return true if the other is the same playlist with the same tracks in the same order
     */
    boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        List<AudioItem> otherItems = ((Playlist) other).items;
        // Playlists with the same id but a different number of tracks differ; otherwise each pair
        // is compared with AudioItem.matches in order.
        if (otherItems.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(otherItems.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the other is another copy of this playlist, which may then take its place
     */
    boolean canReplaceWith(Playlist other) {
        // False for the same instance, so a playlist never replaces itself; true for a distinct
        // object with the same id even if its tracks differ.
        return other != this && isSameAs(other);
    }
}
