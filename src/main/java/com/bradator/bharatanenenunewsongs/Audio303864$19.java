package com.bradator.bharatanenenunewsongs;

import android.widget.Toast;

final class Audio303864$19 implements Runnable
{
    final Audio303864 audio;

    Audio303864$19(Audio303864 audio303864)
    {
        audio = audio303864;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
