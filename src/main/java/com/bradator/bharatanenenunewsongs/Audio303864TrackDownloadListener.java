/*
 * Relays a track download result to the owning Audio303864 screen to show the track info, and
 * stores the message of error codes -1 and -3 in its lastBadHtml field, dropping all other codes.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303864TrackDownloadListener implements DownloadCallback
{
    final Audio303864 audio;
    final AudioItem audioItem;

    Audio303864TrackDownloadListener(Audio303864 owner, AudioItem item)
    {
        audio = owner;
        audioItem = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        audio.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch(errorCode)
        {
        default:
            break;

        case -3: 
        case -1: 
            audio.lastBadHtml = message;
            break;
        }
    }
}
