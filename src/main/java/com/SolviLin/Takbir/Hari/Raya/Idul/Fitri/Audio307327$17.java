package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307327$17 implements TrackInfoCallback {
	/** The owning activity. */
	final Audio307327 activity;
	/** The audio item whose track info is shown. */
	final AudioItem audioItem;
	
	Audio307327$17(final Audio307327 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Called when track info arrives. It replaces the progress dialog with the track-info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Remove progress indicator.
		activity.removeDialog(3);
		
		// Wipe/initialize TextViews.
		activity.clearTrackInfo();

		// Set this object's global track-info fields.
		activity.trackInfoTitle = audioItem.title;
		// With null info, artist, album and year are blanked rather than left from an earlier
		// item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast info never applies here, so it is always cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// Update TextViews.
		activity.updateTrackInfoViews();

		// Show information.
		activity.showingTrackInfo = true;
		// Prepared after the views are updated and before the dialog is shown.
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
