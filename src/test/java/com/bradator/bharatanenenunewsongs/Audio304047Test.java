/*
 * Tests for screen Audio304047 look at its third row, a live stream at a loopback URL. They check
 * playback and sharing, the info dialog that reads the station's status page at /7.html, that a
 * failed status fetch is not made again for the same stream, and that a stream cannot be set as
 * ringtone. NL is the platform line separator, from which the expected multi-line dialog texts are
 * built.
 */
package com.bradator.bharatanenenunewsongs;

import static com.bradator.bharatanenenunewsongs.ScreenHarness.infoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import com.bradator.bharatanenenunewsongs.AudioService.PlaybackState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** What only screen Audio304047 does: its third track is the media server's live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio304047Test {
    private static final String STREAM = "http://127.0.0.1:18765/stream";
    private static final String NL = System.getProperty("line.separator");
    private ScreenHarness<Audio304047> screen;

    @Before
    public void setUp() {
        screen = new ScreenHarness<>(Audio304047.class);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void theLiveRowPlaysAsAStreamAndSharesItsLink() {
        assertEquals("Bharata Radio", screen.rowText(2, R.id.row_title));
        screen.tap(2);
        AudioService service = screen.service();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Bharata Radio", screen.text(R.id.track_title));
        screen.choose(2, 4);
        assertEquals("Listening to Bharata Radio " + STREAM, screen.sharedText());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatus() throws Exception {
        try (TestHttpServer server = new TestHttpServer(18765)) {
            // The body holds comma-separated numbers and then the song; the expected text below
            // takes 3 as listeners, 4 as unique, 5 as peak, 32 as maximum and 24 as bitrate, and
            // keeps the comma inside "Evening Raga, Part 2".
            server.serve("/7.html", "text/html", "<html><body>3,1,5,32,4,24,Evening Raga, Part 2</body></html>");
            Dialog info = screen.trackInfo(2);
            assertEquals("Bharata Radio" + NL + NL + "Evening Raga, Part 2", infoText(info, R.id.title_text));
            assertEquals("Online" + NL + "3 listeners (4 unique)" + NL + "Peak: 5 listeners" + NL + "Maximum: 32 listeners"
                    + NL + "Bitrate: 24 kbps", infoText(info, R.id.shoutcast_text));
            assertEquals("The station, live.", infoText(info, R.id.description_text));
        }
    }

    @Test
    public void afterAFailedFetchTheSameStreamIsNotFetchedAgain() throws Exception {
        // No server listens on the port yet, so the status fetch fails and the dialog shows only
        // the title, with no shoutcast field.
        Dialog info = screen.trackInfo(2);
        assertEquals("Bharata Radio", infoText(info, R.id.title_text));
        assertNull(infoText(info, R.id.shoutcast_text));
        info.cancel();
        try (TestHttpServer server = new TestHttpServer(18765)) {
            server.serve("/7.html", "text/html", "<html><body>3,1,5,32,4,24,Evening Raga</body></html>");
            // Now a server is up, yet after choosing entry 6 and waiting 500 ms the first dialog
            // still shows and /7.html got zero requests, so the failure for this stream is
            // remembered.
            screen.choose(2, 6);
            screen.settle(500);
            assertTrue(info.isShowing());
            assertEquals(0, server.requests("/7.html"));
        }
    }

    @Test
    public void theLiveStreamCannotBeARingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(2, 1);
        assertEquals("A live stream cannot be set as ringtone", screen.toast());
        // Every intent the host saw must name a class other than SetRingtoneService, so none of
        // them started it.
        for (android.content.Intent started : screen.host.delivered) {
            assertTrue(!SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
    }
}
