package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Shows only the item's title and description. Here formatInfoFields runs before the fields are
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
		owner.removeDialog(3);
		owner.resetInfoFields();
		owner.formatInfoFields();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.adjustInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
