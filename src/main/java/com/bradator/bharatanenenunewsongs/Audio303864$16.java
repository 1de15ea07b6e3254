package com.bradator.bharatanenenunewsongs;

/**
 * Forwards a finished download to showTrackInfo. For error codes -3 and -1 it keeps the message;
 * all other codes are ignored.
 */
final class Audio303864$16 implements DownloadCallback
{
    final Audio303864 audio;
    final AudioItem audioItem;

    Audio303864$16(Audio303864 audio303864, AudioItem audioitem)
    {
        audio = audio303864;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        audio.showTrackInfo(audioItem, downloadresult);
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
            // The message replaces any value stored by an earlier error.
            audio.lastBadHtml = message;
            break;
        }
    }
}
