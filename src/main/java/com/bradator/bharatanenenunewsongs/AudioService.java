package com.bradator.bharatanenenunewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the screens' playlists. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
