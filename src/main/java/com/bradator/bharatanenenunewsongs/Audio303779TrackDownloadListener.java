/*
 * Sends a track download's outcome back to the owning Audio303779 screen. A result goes to
 * showTrackInfo together with the item; error codes -3 and -1 store the message in
 * owner.lastBadHtml, and any other code is ignored.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio303779TrackDownloadListener implements DownloadCallback {

    final Audio303779 owner;

    final AudioItem item;

    Audio303779TrackDownloadListener(Audio303779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public void onError(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

}
