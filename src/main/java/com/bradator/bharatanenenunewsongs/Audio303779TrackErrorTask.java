/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.bradator.bharatanenenunewsongs;

import android.widget.Toast;

final class Audio303779TrackErrorTask implements Runnable {

    final Audio303779 owner;

    Audio303779TrackErrorTask(Audio303779 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
