package com.bradator.bharatanenenunewsongs;

/**
 * A SHOUTcast-style status line (7.html): current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    int currentListeners;
    /** 0 when the stream is offline. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one result that stands for no status. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }

    /** The status in the body of a 7.html page; null when the page holds none. */
    static DownloadResult parse(String page) {
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
