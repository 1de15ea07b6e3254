package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of AudioCacheSaver and AudioCacheLoader: it handles their file requests one at a time
 * and answers each once, with a broadcast that carries its file name. Requests still waiting when
 * the service is destroyed are answered CANCELLED.
 */
abstract class CacheFileService extends IntentService {
    static final String PREFIX = "com.bradator.bharatanenenunewsongs.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private final String broadcastPrefix;
    private final List<String> waiting = new ArrayList<>();

    CacheFileService(String name) {
        super(name);
        broadcastPrefix = PREFIX + name + ".broadcast.";
    }

    @Override
    public void onStart(Intent intent, int startId) {
        synchronized (waiting) {
            waiting.add(intent.getStringExtra(EXTRA_FILENAME));
        }
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        List<String> cancelled;
        synchronized (waiting) {
            cancelled = new ArrayList<>(waiting);
        }
        for (String fileName : cancelled) {
            finish(fileName, "CANCELLED");
        }
        super.onDestroy();
    }

    /** Answers the request for the file with the outcome: SAVED, LOADED, ERROR or CANCELLED. */
    void finish(String fileName, String outcome) {
        finish(fileName, new Intent(broadcastPrefix + outcome));
    }

    void finish(String fileName, Intent broadcast) {
        synchronized (waiting) {
            waiting.remove(fileName);
        }
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
