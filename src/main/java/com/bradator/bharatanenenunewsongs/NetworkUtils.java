package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network tests of the cache and the screens, from ConnectivityManager. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static ConnectivityManager connectivity() {
        Context context = AudioApplication.getContext();
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** A network is connected. */
    static boolean isAvailable() {
        ConnectivityManager manager = connectivity();
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Cached tracks are kept for streaming while any network is connected. */
    static boolean isStreamingAllowed() {
        return isAvailable();
    }

    /** Queued downloads start only on a network that is not metered, such as Wi-Fi. */
    static boolean isDownloadAllowed() {
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }
}
