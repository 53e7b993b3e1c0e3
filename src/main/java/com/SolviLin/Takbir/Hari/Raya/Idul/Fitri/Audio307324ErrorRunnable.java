package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307324$19
	implements Runnable
{

    Audio307324$19(Audio307324 audio307324)
    {
        activity = audio307324;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio307324 activity;
}
