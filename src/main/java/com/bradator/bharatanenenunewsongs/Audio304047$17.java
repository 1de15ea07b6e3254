package com.bradator.bharatanenenunewsongs;

final class Audio304047$17
	implements TrackInfoListener
{

	final Audio304047 outer;
	final AudioItem track;

	Audio304047$17(Audio304047 audio304047, AudioItem audioitem)
	{
		outer = audio304047;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.stopRefreshSpinner();
		outer.trackInfoTitle = track.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			// Blanked so values from an earlier track never show with this one.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not trackinfo arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Called after the views are updated and before dialog 2 is shown.
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
