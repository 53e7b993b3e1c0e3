package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/**
 * Hands a finished download for item to owner.showTrackInfo.
 */
final class TrackDownloadCallback implements MetadataTask.DownloadCallback {
	
	final Audio307366 owner;
	final AudioItem item;
	
	TrackDownloadCallback(Audio307366 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only error codes -1 and -3 keep their text; every other code is ignored.
	 */
	@Override
	public final void onDownloadError(String error, int code) {
		switch (code) {
		
			//	Keeps the error text for codes -1 and -3
			case -1:
			case -3:
				owner.lastBadHtml = error;
				break;
			
			default:
				break;
		}
	}
	
}
