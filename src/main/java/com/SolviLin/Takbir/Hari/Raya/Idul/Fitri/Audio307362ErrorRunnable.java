/*
 * Runnable used when Audio307362 cannot get track info: it removes dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

final class Audio307362ErrorRunnable implements Runnable {
    final Audio307362 activity;

    Audio307362ErrorRunnable(Audio307362 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
