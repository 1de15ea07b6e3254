package com.bradator.bharatanenenunewsongs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reading a track's or a file's bytes, for the classes that need them whole. */
final class Streams {
    private Streams() {
    }

    /**
     * The bytes of a track: a remote one by HTTP (anything but 200 throws), a bundled one from
     * assets, under the folder when one is set.
     */
    static InputStream open(Context context, String folder, String uri, boolean remote) throws IOException {
        if (!remote) {
            return context.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
        }
        return connection.getInputStream();
    }

    /** Everything the stream holds, up to its end. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }
}
