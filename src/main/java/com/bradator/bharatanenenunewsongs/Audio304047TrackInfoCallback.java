/*
 * Handles a track info lookup result by removing the metadata dialog, filling the outer object's
 * fields and opening the track info dialog. Title and description always come from the track
 * itself.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio304047TrackInfoCallback
	implements TrackInfoListener
{

	final Audio304047 outer;
	final AudioItem track;

	Audio304047TrackInfoCallback(Audio304047 outer, AudioItem item)
	{
		this.outer = outer;
		track = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(Audio304047.METADATA_DIALOG_ID);
		outer.stopRefreshSpinner();
		outer.trackInfoTitle = track.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here the reset follows the field and view updates, whereas the fallback task resets
		// before filling them.
		outer.resetTrackInfoState();
		outer.showDialog(Audio304047.TRACK_INFO_DIALOG_ID);
	}
}
