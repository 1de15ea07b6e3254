/*
 * Ends a failed track info load on Audio303864: removes dialog DIALOG_TRACK_INFO_LOAD, then shows
 * a long toast about the failure.
 */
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
        audio.removeDialog(Audio303864.DIALOG_TRACK_INFO_LOAD);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
