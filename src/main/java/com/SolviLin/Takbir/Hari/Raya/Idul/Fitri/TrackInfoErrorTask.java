package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class TrackInfoErrorTask implements Runnable {
	
	final Audio307366 owner;
	
	TrackInfoErrorTask(Audio307366 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio307366.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
