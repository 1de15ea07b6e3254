/*
 * ArtworkLoadTask is run against a stream whose status page cannot be used: once against a page
 * that is served but does not fit the expected format, and once against a port that refuses
 * connections. A Recorder callback adds each result, or a "code message" string for an error, to
 * delivered. awaitDelivery runs the ServiceHost until the n-th delivery, counted from 1 over the
 * whole test, has arrived.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's status page that cannot be had. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private final ServiceHost host = new ServiceHost();
    private final List<Object> delivered = new ArrayList<>();

    private Object awaitDelivery(int n) {
        host.runUntil(() -> delivered.size() >= n);
        return delivered.get(n - 1);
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
    public void artworkLoadTaskReportsABadPageOrARefusedConnection() throws Exception {
        String refused;
        // Opening and closing a ServerSocket on port 0 gives a free port; once it is closed,
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        }
        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/bad/7.html", "text/html", "<html><body>offline</body></html>");
            // The page is served at /bad/7.html while the task is given /bad/stream, so it fetches
            // the status page in the same folder as the stream.
            String bad = server.url("/bad/stream");
            new ArtworkLoadTask(new Recorder()).execute(bad);
            // A page it cannot read gives code -3 with the stream URL as message, followed by
            // DownloadResult.empty() as the same instance.
            assertEquals("-3 " + bad, awaitDelivery(1));
            assertSame(DownloadResult.empty(), awaitDelivery(2));
        }
        new ArtworkLoadTask(new Recorder()).execute(refused);
        // A refused connection gives code -1, again followed by the empty result.
        assertEquals("-1 " + refused, awaitDelivery(3));
        assertSame(DownloadResult.empty(), awaitDelivery(4));
    }
}
