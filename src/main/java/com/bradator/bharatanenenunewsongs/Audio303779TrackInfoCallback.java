/*
 * Receives looked-up track info for an item and shows it in the owner's dialog 2 after removing
 * dialog 3 and hiding the spinner. The title and description always come from the item; the
 * artist, album and year come from the lookup.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303779TrackInfoCallback implements TrackInfoListener {

    final Audio303779 owner;

    final AudioItem item;

    Audio303779TrackInfoCallback(Audio303779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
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
        owner.showDialog(2);
    }
}
