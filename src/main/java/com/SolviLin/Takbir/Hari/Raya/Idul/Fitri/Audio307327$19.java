package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307327$19 implements Runnable {
	/** The owning activity. */
	final Audio307327 activity;

	Audio307327$19(final Audio307327 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses the same progress dialog the other paths remove, then reports the failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
