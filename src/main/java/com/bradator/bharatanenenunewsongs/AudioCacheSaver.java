package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an audio cache map (AUDIO_CACHE) to the file FILENAME in the app's files dir, one request
 * at a time. It broadcasts SAVED or ERROR with the file name, and CANCELLED for a request that
 * was still waiting when the service was destroyed.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.bradator.bharatanenenunewsongs.";

    private final CacheFileRequests requests = new CacheFileRequests(this, PREFIX + "AudioCacheSaver.broadcast.");

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        requests.add(intent);
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        requests.cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        File file = new File(getFilesDir(), fileName);
        File part = new File(getFilesDir(), fileName + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            requests.finish(fileName, "ERROR");
            return;
        }
        requests.finish(fileName, part.renameTo(file) ? "SAVED" : "ERROR");
    }
}
