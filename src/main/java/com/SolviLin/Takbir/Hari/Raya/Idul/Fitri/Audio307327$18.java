package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307327$18 implements Runnable {
	/** The owning activity. */
	final Audio307327 activity;
	/** The audio item whose track info is shown. */
	final AudioItem audioItem;
	
	Audio307327$18(final Audio307327 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Shows the track-info dialog with only the item's own title and description; all other fields
	 * are blanked.
	 */
	@Override
	public final void run()
	{

		// Remove progress indicator.
		activity.removeDialog(3);
		
		// Wipe/initialize TextViews.
		activity.clearTrackInfo();
		// Unlike the TrackInfoCallback path, this prepares before the fields are set.
		activity.prepareTrackInfo();

		// Set this object's global track-info fields.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// Update TextViews.
		activity.updateTrackInfoViews();

		// Show information.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
