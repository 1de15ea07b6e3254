/*
 * Runnable that opens the track info dialog from the track's own title and description alone, with
 * artist, album, year and shoutcast blanked.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio304047TrackFallbackTask
	implements Runnable
{

	final Audio304047 outer;
	final AudioItem track;

	Audio304047TrackFallbackTask(Audio304047 outer, AudioItem item)
	{
		this.outer = outer;
		track = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio304047.METADATA_DIALOG_ID);
		outer.stopRefreshSpinner();
		// The reset runs before the fields are filled, the reverse of the order in the track info
		// callback.
		outer.resetTrackInfoState();
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio304047.TRACK_INFO_DIALOG_ID);
	}
}
