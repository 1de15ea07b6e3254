/*
 * AudioCacheService is driven as other code would drive it: intents whose actions start with
 * PREFIX plus "AudioCache.action." are started on the application, and outcomes come back as
 * broadcasts under BROADCAST, collected by a Broadcasts receiver. A TestHttpServer on a free port
 * serves a bundled song, an HTML page and a slow 64 KiB file. ServiceHost gives the service
 * instance whose state the tests query and runs pending work until a condition holds, so each test
 * starts an action, waits for a broadcast count or a state, and then checks files and states.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.bradator.bharatanenenunewsongs.CacheItem.CacheItemState;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService through its intents and broadcasts, with its helper services run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.bradator.bharatanenenunewsongs.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private TestHttpServer server;
    private Broadcasts broadcasts;
    private AudioCacheService cache;
    private byte[] song;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = app.getAssets().open("Audio303779/playlist_786787_679314_303779/river.ogg")) {
            song = in.readAllBytes();
        }
        // serveSlowly makes /slow.ogg last long enough for the cancel test to catch it while it is
        // still DOWNLOADING.
        server = new TestHttpServer(0).serve("/song.ogg", "audio/ogg", song).serve("/page.html", "text/html", "<html></html>")
                .serveSlowly("/slow.ogg", "audio/ogg", new byte[64 * 1024], 50);
        // The receiver listens only to these nine actions, so actions() lists just these
        // broadcasts, in the order they arrived.
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        // The tests read state from this instance after starting intents, so it has to be the one
        // those intents reach.
        cache = host.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.close();
    }

    /**
     * For example, start("DOWNLOAD", "FROM_URI", uri) sends the action PREFIX +
     * "AudioCache.action.DOWNLOAD" with the string extra PREFIX + "extra.FROM_URI" set to uri.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra." + extra, value);
        app.startService(intent);
    }

    /**
     * Counts add up over the whole test, so waiting for a second LOADED passes n = 2.
     */
    private void awaitBroadcast(String action, int n) {
        host.runUntil(() -> broadcasts.of(BROADCAST + action).size() >= n);
    }

    /**
     * Keeps only the STATUS_CHANGE broadcasts whose FILE extra equals uri, giving their STATUS
     * strings in arrival order.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.of(BROADCAST + "STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private String download(String path) {
        String uri = server.url(path);
        start("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadStoresTheFileAndReportsEachStatus() throws Exception {
        String uri = download("/song.ogg");
        awaitBroadcast("DOWNLOADED", 1);
        // A fresh download reports exactly these three states, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getPath(uri));
        // The cached file sits directly in the folder getCachePath names.
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // Asking again for a URI that is already cached brings ALREADY_IN_CACHE instead of a
        // second download, and its state reads READY.
        download("/song.ogg");
        awaitBroadcast("ALREADY_IN_CACHE", 1);
        assertEquals(CacheItemState.READY, cache.getStatus(uri));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String uri = download("/page.html");
        awaitBroadcast("ERROR", 1);
        assertEquals(CacheItemState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        Intent error = broadcasts.of(BROADCAST + "ERROR").get(0);
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
        // The error names the content type that was refused.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = download("/slow.ogg");
        // The cancel waits for DOWNLOADING, so it is tested on a running transfer, not on a queued
        // item.
        host.runUntil(() -> cache.getStatus(uri) == CacheItemState.DOWNLOADING);
        cache.cancelDownload(uri);
        host.runUntil(() -> cache.getStatus(uri) == CacheItemState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = download("/song.ogg");
        awaitBroadcast("DOWNLOADED", 1);
        start("DELETE", "FROM_URI", uri);
        awaitBroadcast("DELETED", 1);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
        // After the delete, the item is still known and reads READY, although it is no longer
        // cached.
        assertEquals(CacheItemState.READY, cache.getStatus(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
        String uri = download("/song.ogg");
        awaitBroadcast("DOWNLOADED", 1);
        File file = new File(cache.getPath(uri));
        assertTrue(cache.deleteItem(uri));
        // The service is destroyed right after deleteItem returns true; the DELETED broadcast must
        // still arrive and the file must be gone.
        cache.onDestroy();
        awaitBroadcast("DELETED", 1);
        assertFalse(file.exists());
    }

    @Test
    public void aSavedCacheLoadsBackItsItems() {
        String uri = download("/song.ogg");
        awaitBroadcast("DOWNLOADED", 1);
        String path = cache.getPath(uri);
        start("SAVE_CACHE", "FILENAME", "first.dat");
        awaitBroadcast("SAVED", 1);
        // Loading a file that was never saved still broadcasts LOADED and leaves the cache without
        // the item, so a load replaces the items held.
        start("LOAD_CACHE", "FILENAME", "missing.dat");
        awaitBroadcast("LOADED", 1);
        assertFalse(cache.hasItem(uri));

        start("LOAD_CACHE", "FILENAME", "first.dat");
        awaitBroadcast("LOADED", 2);
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        // An item loaded back reads DOWNLOADED, not the READY of a repeated download request.
        assertEquals(CacheItemState.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void requestCacheSavesTheLoadedCacheBeforeItLoadsAnother() {
        cache.requestCache("first.dat");
        awaitBroadcast("LOADED", 1);
        // "song" is only a key; its QUEUED state is set here to see whether it survives the save
        // and reload.
        cache.setStatus("song", CacheItemState.QUEUED);

        cache.requestCache("second.dat");
        awaitBroadcast("LOADED", 2);
        // Switching from first.dat to second.dat saves first.dat before loading second.dat; the
        // STATUS_CHANGE broadcasts are dropped from the comparison.
        assertEquals(List.of(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "LOADED"), withoutStatus(broadcasts.actions()));
        assertEquals("first.dat", broadcasts.of(BROADCAST + "SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertFalse(cache.hasItem("song"));

        // Loading first.dat again brings back the QUEUED state that the switch saved.
        cache.requestCache("first.dat");
        awaitBroadcast("LOADED", 3);
        assertEquals(CacheItemState.QUEUED, cache.getStatus("song"));
    }

    /**
     * Keeps the order and drops every action ending in STATUS_CHANGE.
     */
    private static List<String> withoutStatus(List<String> actions) {
        List<String> kept = new ArrayList<>();
        for (String action : actions) {
            if (!action.endsWith("STATUS_CHANGE")) {
                kept.add(action);
            }
        }
        return kept;
    }
}
