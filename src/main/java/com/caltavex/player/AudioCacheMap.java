/*
 * Keeps every cache entry in one insertion-ordered map, so parcelling and saving list the items in
 * the order they were first touched. Reads go through getItem, which falls back to the shared
 * empty entry without adding to the map; writes go through item, which adds the entry on first
 * use. Only setItemStatus reaches the listener, and only on a real change. The listener is not
 * written to the parcel, so a map rebuilt by CREATOR starts without one.
 */
package com.caltavex.player;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The AudioCache the service owns: a map from track URI to CacheItem. It is Parcelable so that it
 * can travel to AudioCacheSaver and back from AudioCacheLoader; the listener stays behind.
 * Downloads go to the app's cache directory on the external storage, named here without a
 * Context because the service makes its first map in its constructor, before it has one.
 */
final class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * The map that stands for no cache; the service replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so that AudioCacheSaver and AudioCacheLoader can walk and fill it directly.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheListener listener;

    AudioCacheMap() {
    }

    /**
     * @return The URI's entry, made first if the map does not hold it
     */
    private CacheItem item(String uri) {
        // Writers go through this, so any setter called on an unknown URI adds an entry holding
        // the CacheItem defaults.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).flag;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For an absent URI the shared empty entry is returned; callers must not write to it,
        // since every absent URI reads it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemName(String uri) {
        String path = getItem(uri).path;
        // An empty path stays ""; otherwise only the last path element is kept, e.g.
        // "/x/cache/a.mp3" gives "a.mp3".
        return path.length() == 0 ? "" : new File(path).getName();
    }

    @Override
    public String getCacheDirectory() {
        // The directory Context.getExternalCacheDir() names for this package.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.caltavex.player/cache").getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    /**
     * The listener hears of the change only when the state is a new one.
     */
    @Override
    public void setItemStatus(String uri, CacheState status) {
        CacheItem item = item(uri);
        // Setting the same state twice is silent, so the listener hears each transition only once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemValue(String uri, int playPosition) {
        item(uri).value = playPosition;
    }

    @Override
    public void setItemValueWithStatus(String uri, int playPosition, CacheState status) {
        // The position is stored before the change of state is reported, so a listener that reads
        // the entry already sees the new value.
        setItemValue(uri, playPosition);
        setItemStatus(uri, status);
    }

    /**
     * The file name is guessed from the URI and prefixed with the URI's hash, so two tracks of the
     * same name on different servers get a file each, e.g. "1f2e3d4c-tone.wav".
     */
    @Override
    public String getTempPath(String uri) {
        // hashCode may be negative, and toHexString then prints its two's-complement form (e.g. -1
        // gives "ffffffff"), so the prefix never holds a minus sign.
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, since a Parcel carries no
        // field names.
        out.writeInt(items.size());
        for (String uri : items.keySet()) {
            CacheItem item = items.get(uri);
            out.writeString(uri);
            out.writeString(item.path);
            out.writeInt(item.flag ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.value);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // A repeated URI in the parcel reuses its entry, so the later fields win.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.flag = in.readInt() != 0;
                // An unknown state name makes valueOf throw IllegalArgumentException.
                item.status = CacheState.valueOf(in.readString());
                item.value = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
