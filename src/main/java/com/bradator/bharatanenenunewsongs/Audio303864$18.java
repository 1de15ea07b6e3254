package com.bradator.bharatanenenunewsongs;

/**
 * Shows dialog 2 using only the item's title and description, with the other fields blanked.
 */
final class Audio303864$18 implements Runnable
{
    final Audio303864 audio;
    final AudioItem audioItem;

    Audio303864$18(Audio303864 audio303864, AudioItem audioitem)
    {
        audio = audio303864;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        // This runs before showingTrackInfo is set to true, whereas $17 runs it after.
        audio.resetTrackInfoState();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
