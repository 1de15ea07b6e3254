/*
 * One task handles one fetch: doInBackground keeps the stream URL and an error code in fields, and
 * onPostExecute reads them to choose between passing the parsed result on and reporting the
 * failure.
 */
package com.bradator.bharatanenenunewsongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status page, the 7.html beside the stream's URL, and parses it into a
 * DownloadResult. A failed fetch reports onError with its code and the stream's URL, then onResult
 * with DownloadResult.empty().
 */
public class ArtworkLoadTask extends MetadataTask<String, DownloadResult> {
    static final int ERROR_CONNECTION = -1;
    static final int ERROR_BAD_PAGE = -3;

    private final DownloadCallback callback;
    private String url;
    private int errorCode;

    ArtworkLoadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // Resolving against the stream URL replaces its last path segment, so a URL ending in
            // /live fetches 7.html from that same directory.
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A status other than 200, such as 404, becomes the error code itself, alongside the
            // negative codes.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }
            byte[] page;
            try (InputStream in = connection.getInputStream()) {
                page = Streams.readAll(in);
            }
            // ISO-8859-1 maps every byte to one character, so decoding cannot fail.
            DownloadResult result = DownloadResult.parse(new String(page, StandardCharsets.ISO_8859_1));
            if (result == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return result;
        } catch (IOException e) {
            // A malformed URL, a timeout and a failed read all end here.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
            result = DownloadResult.empty();
        }
        callback.onResult(result);
    }
}
