/*
 * Runnable that opens the owner's dialog 2 using only the item's own title and description. It
 * removes dialog 3, hides the spinner and resets the track state, then blanks the artist, album,
 * year and shoutcast fields before refreshing the views.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303779TrackFallbackTask implements Runnable {

    final Audio303779 owner;

    final AudioItem item;

    Audio303779TrackFallbackTask(Audio303779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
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
        owner.showDialog(2);
    }
}
