/*
 * Fills the owning Audio303864's track info fields from the item and from the TrackInfo returned
 * by the lookup, then refreshes the list and opens the track info dialog after closing the loading
 * dialog and hiding the refresh action.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303864TrackInfoCallback implements TrackInfoListener
{
    final Audio303864 audio;
    final AudioItem audioItem;

    Audio303864TrackInfoCallback(Audio303864 owner, AudioItem item)
    {
        audio = owner;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio303864.DIALOG_TRACK_INFO_LOAD);
        audio.hideRefreshAction();
        audio.trackInfoTitle = audioItem.title;

        // A null TrackInfo leaves artist, album and year empty, the same values
        // Audio303864TrackFallbackTask sets.
        if(info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(Audio303864.DIALOG_TRACK_INFO);
    }
}
