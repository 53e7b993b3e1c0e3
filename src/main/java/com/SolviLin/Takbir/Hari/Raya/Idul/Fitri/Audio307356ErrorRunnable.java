/*
 * Runnable for a failed track-info lookup on Audio307356: it removes the progress dialog, so it is
 * built again on next use, then shows a long toast.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307356ErrorRunnable implements Runnable {

    final Audio307356 activity;

    Audio307356ErrorRunnable(Audio307356 activity) {
       this.activity = activity;
    }

    @Override
    public final void run() {
       activity.removeDialog(Audio307356.PROGRESS_DIALOG_TRACK_INFO);
       Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
