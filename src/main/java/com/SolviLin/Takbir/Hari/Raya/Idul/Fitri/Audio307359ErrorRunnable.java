/*
 * Runnable posted when a track-info lookup for Audio307359 cannot go on: it drops dialog 3 and
 * then shows a long toast.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307359ErrorRunnable implements Runnable
{
	final Audio307359 owner;

	Audio307359ErrorRunnable(Audio307359 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes the progress dialog first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
