package com.bradator.bharatanenenunewsongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the audio cache map that AudioCacheSaver wrote to FILENAME. It broadcasts LOADED with the
 * map (an empty one when there is no such file), ERROR or CANCELLED, with the file name.
 */
public class AudioCacheLoader extends CacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        File file = new File(getFilesDir(), fileName);
        AudioCacheMap cache;
        try {
            cache = file.exists() ? AudioCacheMap.fromJson(read(file)) : new AudioCacheMap();
        } catch (IOException | JSONException e) {
            finish(fileName, "ERROR");
            return;
        }
        finish(fileName, new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED").putExtra(PREFIX + "extra.AUDIO_CACHE", cache));
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(Streams.readAll(in), StandardCharsets.UTF_8);
        }
    }
}
