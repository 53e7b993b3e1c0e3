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
	 * Only ERROR_BAD_RESPONSE and ERROR_PARSE keep the stream's url; every other code is ignored.
	 */
	@Override
	public final void onDownloadError(String url, int errorCode) {
		switch (errorCode) {
		
			//	Keeps the url for ERROR_BAD_RESPONSE and ERROR_PARSE
			case MetadataTask.ERROR_BAD_RESPONSE:
			case MetadataTask.ERROR_PARSE:
				owner.lastBadHtml = url;
				break;
			
			default:
				break;
		}
	}
	
}
