/*
 * Reads never add an entry, so an unknown uri gives CacheItem.empty() and hasItem stays false.
 * Only the progress, status, path and downloaded setters, fromJson and the parcel creator add
 * entries, and they do it through entry. Entries keep their first insertion order, which toJson
 * and writeToParcel follow. The listener is told only by setStatus, and only when the status
 * really changes.
 */
package com.bradator.bharatanenenunewsongs;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradator.bharatanenenunewsongs.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem. The setters create the entry for an unknown
 * uri. Screens' background tasks and the main thread both use it, so every access is synchronized;
 * the listener is told of each status change outside the lock.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** A shared empty map, never used as a live cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order, so saved and parcelled items come out in the order their uris were first
     * set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Needs the lock or a map that no other thread sees yet, as in fromJson and the parcel
     * creator.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /** A name made from the uri, keeping its extension, in the cache directory. */
    @Override
    public String createPath(String uri) {
        // Everything after the last slash, or the whole uri when it has none.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Only the letters, digits and dots of the extension stay: a name Song One.MP3 keeps .MP3,
        // and a name with no dot gets no extension.
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // The file name is the hex of the uri's hash, so the same uri always gives the same path;
        // a hash of 255 with .MP3 gives ff.MP3.
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + extension).getPath();
    }

    @Override
    public String getCachePath() {
        // Needs AudioApplication.onCreate to have stored the context.
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setItemProgress(String uri, int progress, CacheItemState status) {
        // These are two separate locked steps, so another thread may see the new progress with the
        // old status between them.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItemState status) {
        CacheListener told;
        synchronized (this) {
            CacheItem item = entry(uri);
            // An unchanged status returns here, so the listener hears nothing for it.
            if (item.state == status) {
                return;
            }
            item.state = status;
            // The listener is read under the lock but called after it, so other threads are not
            // held up while it runs.
            told = listener;
        }
        if (told != null) {
            told.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    /** The items as JSON, for AudioCacheSaver. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("progress", item.progress)
                    .put("state", item.state.name()).put("downloaded", item.downloaded));
        }
        return array.toString();
    }

    /** A map of the items that toJson wrote, for AudioCacheLoader. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A uri listed twice ends with the values of its last object.
            CacheItem item = map.entry(object.getString("uri"));
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
            // The state is stored by constant name, so a name must match a CacheItemState constant
            // to be read back.
            item.state = CacheItemState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The items travel; the listener does not. */
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first, and the fields follow in the exact order createFromParcel reads
        // them.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.progress);
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
                item.state = CacheItemState.valueOf(in.readString());
                // 1 is written for true and 0 for false.
                item.downloaded = in.readInt() == 1;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
