/*
 * Shows the track info dialog for one AudioItem using only the item's own title and description,
 * with artist, album, year and shoutcast blanked, after closing the loading dialog and hiding the
 * refresh action.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303864TrackFallbackTask implements Runnable
{
    final Audio303864 audio;
    final AudioItem audioItem;

    Audio303864TrackFallbackTask(Audio303864 owner, AudioItem item)
    {
        audio = owner;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio303864.DIALOG_TRACK_INFO_LOAD);
        audio.hideRefreshAction();
        // This runs before showingTrackInfo is set to true, whereas Audio303864TrackInfoCallback
        // runs it after.
        audio.resetTrackInfoState();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio303864.DIALOG_TRACK_INFO);
    }
}
