package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307373$19 implements Runnable
{
	final Audio307373 audio;

	Audio307373$19( Audio307373 paramTrackInfoActivity )
	{
		this.audio = paramTrackInfoActivity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. The dialog is removed first so the message is not hidden behind
		// it.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
