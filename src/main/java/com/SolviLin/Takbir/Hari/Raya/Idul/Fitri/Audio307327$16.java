package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Callback for a metadata download about one audio item.
 */
final class Audio307327$16 implements MetadataTask.DownloadCallback {
	/** The owning activity. */
	final Audio307327 activity;
	/** The audio item whose track info is requested. */
	final AudioItem audioItem;
	
	Audio307327$16(final Audio307327 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo dlInfo) {
		activity.showTrackInfo(audioItem, dlInfo);
	}

	@Override
	public final void onDownloadError(String cleanedResponse, int statusLineNum) {
		// Only -3 and -1 keep the cleaned response in lastBadHtml. Any other value is ignored.
		switch (statusLineNum) {
		case -3:
		case -1:
			activity.lastBadHtml = cleanedResponse;
			break;
		default:
			break;
		}			
	}
}
