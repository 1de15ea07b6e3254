package com.bradator.bharatanenenunewsongs;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one: NetworkUtils and
 * the playlist managers' builders, which read bundled playlist files.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
