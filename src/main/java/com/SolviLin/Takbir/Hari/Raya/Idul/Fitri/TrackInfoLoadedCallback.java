package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Fills owner's info fields from info, using empty artist, album and year when info is null. The
 * fields are set between clearing trackInfoTask and clearing pendingTrackItem.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio307366 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio307366 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio307366.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(Audio307366.DIALOG_TRACK_INFO);
	}
	
}
