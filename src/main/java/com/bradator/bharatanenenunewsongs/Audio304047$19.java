package com.bradator.bharatanenenunewsongs;

import android.widget.Toast;

final class Audio304047$19
	implements Runnable
{

	final Audio304047 outer;

	Audio304047$19(Audio304047 audio304047)
	{
		outer = audio304047;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
