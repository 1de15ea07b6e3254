/*
 * Runnable that opens DIALOG_TRACK_INFO using only the item's own title and description. It
 * removes DIALOG_GETTING_TRACK_INFO, stops the refresh animation and resets the track state, then
 * blanks the artist, album, year and shoutcast fields before refreshing the views.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303790TrackFallbackTask implements Runnable {

    final Audio303790 owner;

    final AudioItem item;

    Audio303790TrackFallbackTask(Audio303790 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio303790.DIALOG_GETTING_TRACK_INFO);
        owner.stopRefreshAnimation();
        // The reset runs before the fields are assigned, so it cannot overwrite the values set
        // below.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio303790.DIALOG_TRACK_INFO);
    }
}
