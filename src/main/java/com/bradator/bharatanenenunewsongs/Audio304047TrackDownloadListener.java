/*
 * Passes one track's download outcome to the outer object: a result goes to showTrackInfo with the
 * stored track, while errors only reach it through lastBadHtml.
 */
package com.bradator.bharatanenenunewsongs;

final class Audio304047TrackDownloadListener implements DownloadCallback
{
	final Audio304047 outer;
	
	final AudioItem track;
	
	Audio304047TrackDownloadListener(Audio304047 outer, AudioItem item)
	{
		this.outer = outer;
		track = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		outer.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Keep the response text for these error codes
		switch (errorCode)
		{
			// Any other error code falls through the switch and is dropped.
			case -3:
			case -1:
				outer.lastBadHtml = message;
				return;
		}
	}
}
