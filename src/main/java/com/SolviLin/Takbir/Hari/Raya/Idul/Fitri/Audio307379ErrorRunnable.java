package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

/**
 * Closes the downloading dialog and tells the user that no track info could be
 * fetched
 */
final class Audio307379ErrorRunnable
    implements Runnable
{
    /**
     * Only the activity is kept; the error is not tied to an item.
     */
    final Audio307379 activity;
    
    Audio307379ErrorRunnable(Audio307379 activity)
    {
        this.activity = activity;
    }
    
    /**
     * Shows a Toast, so it must run on a thread with a Looper, normally the UI thread.
     */
    @Override
    public final void run()
    {
        // Close the downloading dialog
        activity.removeDialog(Audio307379.PROGRESS_DIALOG);
        
        // Inform the user
        Toast.makeText(
                activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
