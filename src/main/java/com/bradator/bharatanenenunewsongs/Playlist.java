package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with a current index and the modes that playback follows. A playlist
 * is shared between a screen, the playlist manager and AudioService, so its index and state are
 * seen by all of them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC expands playlist entries (M3U) into their tracks when the list is built. */
    public enum PlaylistExpandMode { AUTOMATIC }

    /** MANUAL is a press of next; AUTOMATIC is the end of a track, where ONE_TRACK repeats it. */
    public enum PlaylistAdvance { MANUAL, AUTOMATIC }

    String id;
    String title;
    String description;
    String version;
    String author;
    String imageUrl;
    String source;
    String language;
    String artist;
    String album;
    long lastModified;
    long expiresAt;
    /** The assets folder that bundled tracks live in. */
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** True when one of the entries is a playlist file, which the playlist manager expands. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Playlists share no state with each other, so there is nothing to bring in step. */
    static void checkConsistency() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 clears the current track; any other invalid index is ignored. */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    /**
     * Moves back one track. From the first track it wraps to the last only under ALL_TRACKS.
     * Returns false when there is no track to move to.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves on one track. At a track's end (AUTOMATIC) ONE_TRACK stays on it. After the last track
     * it wraps to the first only under ALL_TRACKS. Returns false when there is no track to play.
     */
    boolean advance(PlaylistAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Puts the tracks in a random order. The current track stays current, moved to the front. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** The same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list: the same id and the same tracks, in any order. False for null. */
    boolean isSamePlaylist(Playlist other) {
        if (other == null || other.size() != size() || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        List<String> uris = uris();
        List<String> otherUris = other.uris();
        Collections.sort(uris);
        Collections.sort(otherUris);
        return uris.equals(otherUris);
    }

    /** The very same instance. */
    boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** The index of the item itself, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with the uri, or -1. */
    int indexOf(String uri) {
        return uri == null ? -1 : uris().indexOf(uri);
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : items) {
            uris.add(item.uri == null ? "" : item.uri);
        }
        return uris;
    }

    /** The state that PlaylistFile and PlaylistBuilder share. */
    abstract static class PlaylistTask {
        enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile TaskState state = TaskState.PENDING;

        boolean isPending() {
            return state == TaskState.PENDING;
        }

        boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        /** Ends a task that is still running; a cancel that came meanwhile stays. */
        void finish(TaskState end) {
            if (state != TaskState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist, from a screen (with a Context and the four resource arrays) or from the
     * playlist manager (with an id, a title and the four arrays). build() expands the entries
     * that are playlist files into their tracks; it runs on a worker thread and can be cancelled
     * from another one.
     */
    static class PlaylistBuilder extends PlaylistTask {
        /** The playlist's id, which is also the assets folder of its bundled tracks. */
        String storageKey;
        PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        String description;
        String version;
        String author;
        String imageUrl;
        String source;
        String language;
        String artist;
        String album;
        long lastModified;
        long expiresAt;

        private final Context context;
        private final String title;
        private final List<AudioItem> entries = new ArrayList<>();

        PlaylistBuilder(Context context) {
            this.context = context;
            this.title = null;
        }

        PlaylistBuilder(String id, String title) {
            this.context = null;
            this.storageKey = id;
            this.title = title;
        }

        /** Adds the tracks that four parallel resource arrays describe. */
        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the tracks that four parallel arrays describe: uri, title, description, type. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromName(trackTypes[i])));
            }
            return this;
        }

        /**
         * The playlist, with every playlist-file entry replaced by its tracks, or null when the
         * build was cancelled. A playlist file that cannot be read adds no tracks.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = TaskState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = storageKey;
            playlist.folder = storageKey;
            playlist.title = title;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.source = source;
            playlist.language = language;
            playlist.artist = artist;
            playlist.album = album;
            playlist.lastModified = lastModified;
            playlist.expiresAt = expiresAt;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            for (AudioItem entry : entries) {
                if (isCancelled()) {
                    return null;
                }
                if (entry.trackType == TrackType.PLAYLIST && expandMode == PlaylistExpandMode.AUTOMATIC) {
                    try {
                        playlist.items.addAll(expand(entry, playlist.folder));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    playlist.items.add(entry);
                }
            }
            finish(TaskState.FINISHED);
            return isCancelled() ? null : playlist;
        }

        /** Reads an M3U file, bundled under the folder or by URL, into its tracks. */
        private List<AudioItem> expand(AudioItem entry, String folder) throws IOException {
            boolean remote = isUrl(entry.uri);
            InputStream in = Streams.open(context != null ? context : AudioApplication.getContext(), folder, entry.uri, remote);
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line.trim());
                }
            }
            List<AudioItem> tracks = parseM3u(lines);
            // Relative entries sit beside the playlist file: in its assets folder, or on its server.
            int slash = entry.uri.lastIndexOf('/');
            String base = slash >= 0 ? entry.uri.substring(0, slash + 1) : "";
            for (AudioItem track : tracks) {
                if (!isUrl(track.uri)) {
                    track.uri = remote ? new URL(new URL(entry.uri), track.uri).toString() : base + track.uri;
                    if (remote && track.trackType == TrackType.ASSET) {
                        track.trackType = TrackType.REMOTE;
                    }
                }
                if (track.title == null || track.title.length() == 0) {
                    track.title = entry.title;
                }
                track.description = entry.description;
            }
            return tracks;
        }

        /** #EXTINF:length,title names the next entry; a negative length marks a live stream. */
        private static List<AudioItem> parseM3u(List<String> lines) {
            List<AudioItem> tracks = new ArrayList<>();
            String title = null;
            long length = 0;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    length = parseLength(line.substring(8, comma >= 0 ? comma : line.length()));
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(line, title, null, trackType(line, length)));
                    title = null;
                    length = 0;
                }
            }
            return tracks;
        }

        private static long parseLength(String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private static TrackType trackType(String uri, long length) {
            if (!isUrl(uri)) {
                return TrackType.ASSET;
            }
            return length < 0 ? TrackType.LIVE : TrackType.REMOTE;
        }

        private static boolean isUrl(String uri) {
            String lower = uri.toLowerCase(Locale.US);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        void cancel() {
            state = TaskState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was saved. load() throws
     * FileNotFoundException when there is no such file.
     */
    static class PlaylistFile extends PlaylistTask {
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean hasFailed() {
            return state == TaskState.FAILED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void load(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
                JSONObject json = new JSONObject(new String(Streams.readAll(in), StandardCharsets.UTF_8));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                finish(TaskState.FINISHED);
            } catch (JSONException e) {
                finish(TaskState.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                finish(TaskState.FAILED);
                throw e;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("savedTimeMillis", savedTimeMillis);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(TaskState.FINISHED);
            } catch (JSONException e) {
                finish(TaskState.FAILED);
                throw new IOException("Cannot write " + fileName, e);
            } catch (IOException e) {
                finish(TaskState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("version", playlist.version);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("source", playlist.source);
            json.put("language", playlist.language);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("lastModified", playlist.lastModified);
            json.put("expiresAt", playlist.expiresAt);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("trackType", item.trackType.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.version = json.optString("version", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.source = json.optString("source", null);
            playlist.language = json.optString("language", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.lastModified = json.optLong("lastModified");
            playlist.expiresAt = json.optLong("expiresAt");
            playlist.folder = json.optString("folder", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
