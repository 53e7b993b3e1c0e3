/*
 * Runnable for a failed track-info lookup on Audio307373: it removes dialog 3 and then shows
 * unable_to_get_track_info as a long toast.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307373ErrorRunnable implements Runnable
{
	final Audio307373 audio;

	Audio307373ErrorRunnable( Audio307373 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The dialog is removed first so the message is not hidden behind it.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
