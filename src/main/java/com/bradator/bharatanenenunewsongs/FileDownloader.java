/*
 * Downloads a URL into a file on one worker thread and reports each outcome by broadcast.
 * onStartCommand queues every download request on the executor and records cancel requests in a
 * shared set. download() streams the response into a ".part" file, checks that set after every
 * read, and renames the part file onto the target only once the copy is complete. Broadcasts go
 * only to this app's package and carry FROM_URI, plus TO_PATH, AUTOPLAY or ERROR_MESSAGE depending
 * on the outcome.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file over HTTP, off the main thread. An intent with no action asks for a
 * download (FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, OVERWRITE, UNACCEPTABLE_MIME_TYPES); the
 * CANCEL action stops the running download of FROM_URI. It broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.bradator.bharatanenenunewsongs.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA = PREFIX + "extra.";

    /**
     * With one thread, queued downloads run one after another in the order their requests arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cancel commands write this set on the main thread and the worker reads it, so it needs the
     * synchronized wrapper. An entry stays until a download of that uri consumes it or a new
     * request for that uri clears it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread, so it reaches a download that is running.
            cancelled.add(uri);
        } else if (intent.getAction() == null) {
            // Drops any cancel left over from earlier so that it cannot stop this new request. A
            // cancel that arrives after this line still applies once the download starts reading.
            cancelled.remove(uri);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, uri);
                    // The service stops only if no later start has been delivered, so downloads
                    // still in the queue are not cut off.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker thread and discards queued downloads, which then send no
        // broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request, String uri) {
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(path);
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // A complete file is already there: the part file is renamed only at the end.
            broadcastDownloaded(request, uri, path);
            return;
        }
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted. Any other code, such as 206 or 304, ends with ERROR before any
            // file is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(uri, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Only the media type is kept, lower-cased, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". That string is then compared exactly with the entries of the
                // refused list.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    broadcastError(uri, "Refused " + mimeType + " from " + uri);
                    return;
                }
            }
            broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // remove() both tests and consumes the cancel, so it acts once. The chunk just
                    // read is discarded, the part file is deleted and the target is left as it
                    // was.
                    if (cancelled.remove(uri)) {
                        out.close();
                        part.delete();
                        broadcast(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA + "FROM_URI", uri));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // renameTo reports failure by returning false rather than throwing. Turning that into
            // an IOException sends it through the same part-file cleanup and ERROR broadcast.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot move the download to " + path);
            }
            broadcastDownloaded(request, uri, path);
        } catch (IOException e) {
            part.delete();
            broadcastError(uri, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(Intent request, String uri, String path) {
        broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
    }

    private void broadcastError(String uri, String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
