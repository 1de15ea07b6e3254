/*
 * Runnable that removes the owner's DIALOG_GETTING_TRACK_INFO dialog and shows a long toast saying
 * that the track info could not be fetched, leaving the track info fields unchanged.
 */
package com.bradator.bharatanenenunewsongs;

import android.widget.Toast;

final class Audio303790TrackErrorTask implements Runnable {

    final Audio303790 owner;

    Audio303790TrackErrorTask(Audio303790 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio303790.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
