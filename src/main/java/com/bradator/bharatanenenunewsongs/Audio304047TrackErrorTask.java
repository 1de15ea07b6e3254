/*
 * Ends a failed track info load on Audio304047: removes its METADATA_DIALOG_ID dialog, then shows
 * a long toast.
 */
package com.bradator.bharatanenenunewsongs;

import android.widget.Toast;

final class Audio304047TrackErrorTask
	implements Runnable
{

	final Audio304047 outer;

	Audio304047TrackErrorTask(Audio304047 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio304047.METADATA_DIALOG_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
