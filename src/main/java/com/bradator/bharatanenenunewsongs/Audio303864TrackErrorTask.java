package com.bradator.bharatanenenunewsongs;

import android.widget.Toast;

final class Audio303864TrackErrorTask implements Runnable
{
    final Audio303864 audio;

    Audio303864TrackErrorTask(Audio303864 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
