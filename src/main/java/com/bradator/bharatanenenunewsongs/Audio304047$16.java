package com.bradator.bharatanenenunewsongs;

/**
 * Download callback bound to one track. The result is passed to the outer activity together with
 * that track.
 */
final class Audio304047$16 implements DownloadCallback
{
	final Audio304047 outer;
	
	final AudioItem track;
	
	Audio304047$16(Audio304047 outer, AudioItem audioitem)
	{
		this.outer = outer;
		track = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		outer.showTrackInfo(track, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Keep the response text for these error codes
		switch (i)
		{
			// Only codes -3 and -1 keep the response text. Other codes are dropped without any UI
			// change.
			case -3:
			case -1:
				outer.lastBadHtml = s;
				return;
		}
	}
}
