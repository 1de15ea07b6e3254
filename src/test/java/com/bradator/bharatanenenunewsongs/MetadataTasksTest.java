package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: tags read by the retriever, and a live stream's status page. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Object> delivered = new ArrayList<>();

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private Object awaitDelivery(int n) {
        host.runUntil(() -> delivered.size() >= n);
        return delivered.get(n - 1);
    }

    @Test
    public void assetInfoTaskDeliversTheTagsOrNull() throws Exception {
        AssetFileDescriptor tagged = app.getAssets().openFd("Audio303779/playlist_786787_679314_303779/river.ogg");
        tag(DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength()),
                "By the River", "Ravi Kumar", "Bharata Songs", "2018");
        new AssetInfoTask(delivered::add).execute(tagged);
        TrackInfo info = (TrackInfo) awaitDelivery(1);
        assertEquals("By the River", info.title);
        assertEquals("Ravi Kumar", info.artist);
        assertEquals("Bharata Songs", info.album);
        assertEquals("2018", info.year);

        AssetFileDescriptor untagged = app.getAssets().openFd("Audio303779/playlist_786787_679314_303779/morning.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(untagged.getFileDescriptor(),
                untagged.getStartOffset(), untagged.getLength()), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        new AssetInfoTask(delivered::add).execute(untagged);
        assertNull(awaitDelivery(2));
    }

    @Test
    public void remoteInfoTaskDeliversTheTagsOrNull() {
        String url = "http://127.0.0.1:18765/files/evening-raga.ogg";
        tag(DataSource.toDataSource(url, Collections.emptyMap()), "Evening Raga", "Meena Iyer", "Server Songs", "2020");
        new RemoteInfoTask(delivered::add).execute(url);
        TrackInfo info = (TrackInfo) awaitDelivery(1);
        assertEquals("Evening Raga", info.title);
        assertEquals("2020", info.year);

        new RemoteInfoTask(delivered::add).execute("http://127.0.0.1:18765/files/unknown.ogg");
        assertNull(awaitDelivery(2));
    }

    private class Recorder implements DownloadCallback {
        @Override
        public void onResult(DownloadResult result) {
            delivered.add(result);
        }

        @Override
        public void onError(String message, int code) {
            delivered.add(code + " " + message);
        }
    }

    @Test
    public void artworkLoadTaskParsesTheStatusPageBesideTheStream() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/radio/7.html", "text/html",
                    "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,5,32,4,24,Morning, Light</body></html>");
            new ArtworkLoadTask(new Recorder()).execute(server.url("/radio/stream"));
            DownloadResult result = (DownloadResult) awaitDelivery(1);
            assertEquals(3, result.currentListeners);
            assertEquals(1, result.status);
            assertEquals(5, result.peakListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(4, result.uniqueListeners);
            assertEquals(24, result.bitrate);
            assertEquals("Morning, Light", result.getSongTitle());
        }
    }

    @Test
    public void artworkLoadTaskReportsABadPageOrARefusedConnection() throws Exception {
        String refused;
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        }
        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/bad/7.html", "text/html", "<html><body>offline</body></html>");
            String bad = server.url("/bad/stream");
            new ArtworkLoadTask(new Recorder()).execute(bad);
            assertEquals("-3 " + bad, awaitDelivery(1));
            assertSame(DownloadResult.empty(), awaitDelivery(2));
        }
        new ArtworkLoadTask(new Recorder()).execute(refused);
        assertEquals("-1 " + refused, awaitDelivery(3));
        assertSame(DownloadResult.empty(), awaitDelivery(4));
    }
}
