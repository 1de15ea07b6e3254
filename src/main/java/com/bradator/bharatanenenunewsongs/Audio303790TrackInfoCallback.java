/*
 * Receives looked-up track info for an item and shows it in DIALOG_TRACK_INFO after removing
 * DIALOG_GETTING_TRACK_INFO and stopping the refresh animation. The title and description always
 * come from the item; the artist, album and year come from the lookup.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303790TrackInfoCallback implements TrackInfoListener {

    final Audio303790 owner;

    final AudioItem item;

    Audio303790TrackInfoCallback(Audio303790 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio303790.DIALOG_GETTING_TRACK_INFO);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null lookup result still opens the dialog, with the artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the reset runs after the fields are set and before the dialog is shown, which is
        // the reverse of the order in the fallback task.
        owner.resetTrackInfoState();
        owner.showDialog(Audio303790.DIALOG_TRACK_INFO);
    }
}
