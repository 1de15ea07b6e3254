package com.bradator.bharatanenenunewsongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an audio cache map (AUDIO_CACHE) to the file FILENAME in the app's files dir. It
 * broadcasts SAVED or ERROR with the file name, or CANCELLED.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
            finish(fileName, "ERROR");
            return;
        }
        finish(fileName, part.renameTo(file) ? "SAVED" : "ERROR");
    }
}
