/*
 * Reads a remote track's tags away from the caller: doInBackground points a MediaMetadataRetriever
 * at the URL and builds a TrackInfo, and onPostExecute hands that result, or null, to the
 * listener.
 */
package com.bradator.bharatanenenunewsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads title, artist, album and year of a remote file by its URL. */
public class RemoteInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; any further arguments are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is released whichever way
                // the read ended.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
