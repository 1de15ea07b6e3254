package com.bradator.bharatanenenunewsongs;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The file requests that AudioCacheSaver or AudioCacheLoader has taken and not yet answered. Each
 * is answered once with a broadcast that carries its file name; those still waiting when the
 * service is destroyed are answered CANCELLED.
 */
final class CacheFileRequests {
    private static final String EXTRA_FILENAME = "com.bradator.bharatanenenunewsongs.extra.FILENAME";

    private final Context context;
    private final String broadcastPrefix;
    private final List<String> waiting = new ArrayList<>();

    CacheFileRequests(Context context, String broadcastPrefix) {
        this.context = context;
        this.broadcastPrefix = broadcastPrefix;
    }

    synchronized void add(Intent request) {
        waiting.add(request.getStringExtra(EXTRA_FILENAME));
    }

    /** Answers the request for the file with the outcome: SAVED, LOADED, ERROR or CANCELLED. */
    void finish(String fileName, String outcome) {
        finish(fileName, new Intent(broadcastPrefix + outcome));
    }

    void finish(String fileName, Intent broadcast) {
        synchronized (this) {
            waiting.remove(fileName);
        }
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }

    void cancelAll() {
        List<String> cancelled;
        synchronized (this) {
            cancelled = new ArrayList<>(waiting);
        }
        for (String fileName : cancelled) {
            finish(fileName, "CANCELLED");
        }
    }
}
