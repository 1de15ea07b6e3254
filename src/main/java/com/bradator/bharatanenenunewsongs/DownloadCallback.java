package com.bradator.bharatanenenunewsongs;

/**
 * Receives, on the main thread, a live stream's status. After a failed fetch onError comes first,
 * with the error code and the stream's URL, then onResult with DownloadResult.empty().
 */
public interface DownloadCallback {
    void onResult(DownloadResult result);

    /** Code -1: no connection or no answer; -3: the page is not a status line; else the HTTP code. */
    default void onError(String message, int code) {
    }
}
