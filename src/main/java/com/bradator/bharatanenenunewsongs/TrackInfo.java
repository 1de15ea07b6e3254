/*
 * Holds the tags of one audio file; read fills them from a retriever whose data source is already
 * set, as RemoteInfoTask does.
 */
package com.bradator.bharatanenenunewsongs;

import android.media.MediaMetadataRetriever;

/** The tags read from an audio file. */
public class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String description;

    /** The tags the retriever read, or null when it read none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Files without a year tag fall back to the date tag, so year can hold a full date string.
        if (info.year == null) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        // A file with none of the four tags yields null, which listeners take as no tags;
        // description does not count here.
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
