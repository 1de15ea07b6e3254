/*
 * One task reads one bundled file: doInBackground reads the metadata, and onPostExecute hands it
 * unchanged, possibly null, to the listener.
 */
package com.bradator.bharatanenenunewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title, artist, album and year of a bundled file, which it then closes. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bundled file can sit inside a larger file, so the offset and length select just
            // its bytes.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // An unreadable file yields null, which the listener gets in place of info.
            return null;
        } finally {
            try {
                retriever.release();
                descriptors[0].close();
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
