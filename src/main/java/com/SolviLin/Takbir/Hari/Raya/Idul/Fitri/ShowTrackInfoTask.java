package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Shows only the item's title and description. Here pendingTrackItem is cleared before the fields are
 * set.
 */
final class ShowTrackInfoTask implements Runnable {

	final Audio307366 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio307366 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio307366.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio307366.DIALOG_TRACK_INFO);
	}

}
