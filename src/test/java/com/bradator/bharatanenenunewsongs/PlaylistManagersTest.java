/*
 * Drives each screen's playlist manager, an IntentService, through Robolectric once per row of the
 * parameter table, by sending it action intents and waiting for the broadcast that each request
 * ends with. Action and broadcast names are built from a prefix that carries the screen name,
 * while the request extras use one shared EXTRA prefix. A single service controller is created by
 * the first request and reused for later ones, each with a higher start id. The current playlist
 * is static state on the manager class, reached by reflection: a test sets it before SAVE or
 * EXPAND and clears it before LOAD, so a later match shows the playlist came from the file. The
 * status the manager leaves in its shared preferences is checked alongside the broadcasts.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each screen's playlist manager, started as Android starts it, through its intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are the same for every manager; only action and broadcast names carry the screen
     * (see prefix).
     */
    private static final String EXTRA = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.";

    /**
     * Each row gives the run name, the manager class, the four string-array resource ids (files,
     * titles, descriptions, types) and the track uris the expanded playlist must hold; the run
     * name "{0}" is the screen.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The last two rows expect a remote address as the third track instead of a bundled file
        // name.
        return Arrays.asList(new Object[][] {
            {"Audio303779", Audio303779_PlaylistManager.class, R.array.Audio303779_track_files, R.array.Audio303779_track_titles,
                R.array.Audio303779_track_descriptions, R.array.Audio303779_track_types, Arrays.asList("river.ogg", "morning.ogg", "festival.ogg")},
            {"Audio303790", Audio303790_PlaylistManager.class, R.array.Audio303790_track_files, R.array.Audio303790_track_titles,
                R.array.Audio303790_track_descriptions, R.array.Audio303790_track_types, Arrays.asList("river.ogg", "morning.ogg", "festival.ogg")},
            {"Audio303864", Audio303864_PlaylistManager.class, R.array.Audio303864_track_files, R.array.Audio303864_track_titles,
                R.array.Audio303864_track_descriptions, R.array.Audio303864_track_types,
                Arrays.asList("river.ogg", "morning.ogg", "http://127.0.0.1:18765/files/evening-raga.ogg")},
            {"Audio304047", Audio304047_PlaylistManager.class, R.array.Audio304047_track_files, R.array.Audio304047_track_titles,
                R.array.Audio304047_track_descriptions, R.array.Audio304047_track_types,
                Arrays.asList("river.ogg", "morning.ogg", "http://127.0.0.1:18765/stream")},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    /**
     * Kept in the order files, titles, descriptions, types; expand() and addTracks read them by
     * index 0 to 3.
     */
    private final int[] arrays;
    private final List<String> expandedUris;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final String file;
    /**
     * Null until the first send creates it, so every request in a test reaches the same service
     * instance; tearDown skips the destroy when it is still null.
     */
    private ServiceController<? extends IntentService> manager;
    /**
     * Incremented before each start, so successive commands get the ids 1, 2, 3 and so on.
     */
    private int startId;

    public PlaylistManagersTest(String screen, Class<? extends IntentService> managerClass, int files, int titles,
            int descriptions, int types, List<String> expandedUris) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.arrays = new int[] {files, titles, descriptions, types};
        this.expandedUris = expandedUris;
        // For "Audio303779" this is
        // "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager."; every action name
        // adds "action." and every broadcast name adds "broadcast.".
        this.prefix = "com.bradator.bharatanenenunewsongs." + screen + ".PlaylistManager.";
        // For "Audio303779" this is "Audio303779_playlist.json". LOAD and SAVE both name it, and
        // the stale check reads it from the app's files directory.
        this.file = screen + "_playlist.json";
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
    }

    /**
     * Created at the start of each test, before any request is sent. It covers all five outcomes a
     * request can broadcast.
     */
    private Broadcasts listen() {
        return new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    private void send(String action, Intent extras) {
        // The component class makes this an explicit intent to the manager; the action carries the
        // screen's prefix.
        Intent intent = new Intent(prefix + "action." + action, null, app, managerClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Only the first request builds and creates the service, so static and instance state
        // carries over between requests, as it does in a running app.
        if (manager == null) {
            manager = Robolectric.buildService(managerClass, intent).create();
        }
        // startCommand runs onStartCommand with flags 0 and the next start id.
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, and 0 turns the age check off. SAVE reuses
     * this helper only for the FILENAME extra.
     */
    private Intent load(long maxAge) {
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "FILENAME", file);
        extras.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return extras;
    }

    /**
     * SAVE_AFTER_EXPANDING makes the manager save after expanding, so a PLAYLIST_SAVED broadcast
     * follows PLAYLIST_EXPANDED.
     */
    private Intent expand() {
        Intent extras = new Intent();
        extras.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        extras.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        extras.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        extras.putExtra(EXTRA + "FILENAME", file);
        extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return extras;
    }

    /**
     * A static method, so it is invoked with a null receiver. Each manager class declares its own,
     * so it is looked up by reflection.
     */
    private Playlist current() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    /**
     * The preferences name is the prefix without its trailing dot, for example
     * "...Audio303779.PlaylistManager". The result is null when no status is stored.
     */
    private String persistedStatus() {
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The screen's seed: no tracks, only the id that names its assets folder. */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops the leading "Audio", so "Audio303779" ends the key with "303779".
        builder.storageKey = screen + "/playlist_786787_679314_" + screen.substring(5);
        return builder.build();
    }

    /**
     * Reads the uris in index order; an empty playlist gives an empty list.
     */
    private static List<String> uris(Playlist playlist) {
        String[] uris = new String[playlist.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = playlist.getUri(i);
        }
        return Arrays.asList(uris);
    }

    @Test
    public void loadReadsAFreshFileAndReportsAMissingOrStaleOne() throws Exception {
        Broadcasts broadcasts = listen();
        send("LOAD", load(86400000L));
        // The first LOAD also creates the service; with no file written yet, it reports NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "saved";
        // Built from the same arrays that EXPAND uses, but under the key "saved", so the folder
        // check below shows where the loaded folder came from.
        Playlist saved = builder.addTracks(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        setCurrent(saved);
        send("SAVE", load(0));
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        // Cleared so that the next LOAD can only get its playlist by reading the file.
        setCurrent(null);

        send("LOAD", load(86400000L));
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        // hasSameOrder checks the track order; the folder is compared on its own.
        assertTrue(current().hasSameOrder(saved));
        assertEquals(saved.folder, current().folder);
        assertEquals("FRESH", persistedStatus());

        // Two days old: stale under the one-day limit, while a limit of 0 turns the check off.
        File json = new File(app.getFilesDir(), file);
        // Only savedTimeMillis is rewritten; the rest of the saved JSON stays as the manager wrote
        // it.
        JSONObject content = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        content.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(json)) {
            out.write(content.toString().getBytes(StandardCharsets.UTF_8));
        }
        send("LOAD", load(86400000L));
        // The second PLAYLIST_NOT_LOADED of this test; the first was the NOT_FOUND.
        assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));
        send("LOAD", load(0));
        // The same two-day-old file loads once the limit is 0; this is the second PLAYLIST_LOADED.
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED", 2);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        Broadcasts broadcasts = listen();
        // The template has no tracks, only the storage key, so every track in the result comes
        // from the arrays.
        setCurrent(template());
        send("EXPAND", expand());
        broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED");
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = current();
        assertEquals(expandedUris, uris(expanded));
        // Expanding keeps the template's id.
        assertEquals(template().id, expanded.id);
        // After an expand and save the status is SAVED, where a load leaves FRESH.
        assertEquals("SAVED", persistedStatus());

        setCurrent(null);
        send("LOAD", load(86400000L));
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        // The saved expansion loads back with its track order intact.
        assertTrue(current().hasSameOrder(expanded));
    }

    @Test
    public void cancelReportsLaterRequestsAsCancelledAndAnExpandAlsoAsFailed() throws Exception {
        Broadcasts broadcasts = listen();
        setCurrent(template());
        // CANCEL goes first, so the two requests after it are the ones it affects.
        send("CANCEL", null);
        send("EXPAND", expand());
        send("LOAD", load(86400000L));
        // The cancelled expand falls through to ERROR_EXPANDING, the status that stops the screens' spinner.
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR", 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR", 2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR", 3).getStringExtra(EXTRA + "STATUS"));
        // After a pause, the third ERROR is still the last one; received counts every broadcast,
        // so no LOADED, EXPANDED or SAVED broadcast arrived.
        Broadcasts.sleep(100);
        broadcasts.await(prefix + "broadcast.ERROR", 3);
        assertEquals(3, broadcasts.received.size());
    }
}
