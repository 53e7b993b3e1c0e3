/*
 * Removes Audio307324's track-info progress dialog and then shows a long toast saying the track
 * info could not be got.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307324ErrorRunnable
	implements Runnable
{

    Audio307324ErrorRunnable(Audio307324 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio307324.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio307324 activity;
}
