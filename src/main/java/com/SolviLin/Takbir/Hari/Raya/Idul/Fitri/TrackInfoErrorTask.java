package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class TrackInfoErrorTask implements Runnable {
	
	final Audio307366 owner;
	
	TrackInfoErrorTask(Audio307366 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
