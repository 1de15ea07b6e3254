/*
 * Tests for screen Audio303864 drive it through a ScreenHarness built fresh before each test and
 * closed after it, and all but one look at its third row, index 2, a file at a fixed loopback URL.
 * They check that tapping the row streams from that URL, that sharing builds a "Listening to"
 * text, what the info dialogs of rows 1 and 2 show, and that the remote file can be copied into
 * the public notifications folder. Only the copy test runs a TestHttpServer, on the port the URL
 * names, and serves a bundled song's bytes so the copy can be compared byte for byte.
 */
package com.bradator.bharatanenenunewsongs;

import static com.bradator.bharatanenenunewsongs.ScreenHarness.infoText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import com.bradator.bharatanenenunewsongs.AudioService.PlaybackState;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** What only screen Audio303864 does: its third track is a file on the media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio303864Test {
    /**
     * The port must match the TestHttpServer in the copy test; the playback test checks only the
     * URI and the streaming flag, with no server listening.
     */
    private static final String REMOTE = "http://127.0.0.1:18765/files/evening-raga.ogg";
    private ScreenHarness<Audio303864> screen;

    @Before
    public void setUp() {
        screen = new ScreenHarness<>(Audio303864.class);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void theRemoteRowPlaysFromItsUrlAndSharesIt() {
        assertEquals("Evening Raga", screen.rowText(2, R.id.row_title));
        screen.tap(2);
        AudioService service = screen.service();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Evening Raga", screen.text(R.id.track_title));
        screen.choose(2, 4);
        // The share text is "Listening to ", the title, a space and the row's URL.
        assertEquals("Listening to Evening Raga " + REMOTE, screen.sharedText());
    }

    @Test
    public void trackInfoOfTheRemoteTrack() {
        Dialog info = screen.trackInfo(2);
        assertEquals("Evening Raga", infoText(info, R.id.title_text));
        assertEquals("A raga played from the server.", infoText(info, R.id.description_text));
        // infoText gives null here because a plain remote file has no station status.
        assertNull(infoText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfABundledTrack() {
        Dialog info = screen.trackInfo(1);
        assertEquals("Morning Light", infoText(info, R.id.title_text));
        // The bundled row 1 has no artist, so that field yields null.
        assertNull(infoText(info, R.id.artist_text));
        assertEquals("A song for the first light of the day.", infoText(info, R.id.description_text));
    }

    @Test
    public void theRemoteTrackIsCopiedFromItsUrlForASound() throws Exception {
        byte[] song;
        // A bundled asset's bytes stand as the remote file's content, so the copy can be checked
        // against known bytes.
        try (InputStream in = screen.app.getAssets().open("Audio303864/playlist_786787_679314_303864/morning.ogg")) {
            song = in.readAllBytes();
        }
        // The copy needs mounted storage, a media provider under the authority "media" and write
        // permission; FakeMediaStore records the inserted row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (TestHttpServer server = new TestHttpServer(18765)) {
            server.serve("/files/evening-raga.ogg", "audio/ogg", song);
            screen.choose(2, 2);
            // The copy runs off the test thread; a set notification sound marks it finished before
            // the file is read.
            screen.host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_NOTIFICATION) != null);
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening-raga.ogg");
            assertArrayEquals(song, Files.readAllBytes(copy.toPath()));
        }
    }
}
