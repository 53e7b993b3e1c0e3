/*
 * Hands a MetadataTask's result for one AudioItem back to Audio307373. On success, that item and
 * the ShoutcastInfo go to showTrackInfo. Errors can at most note the url in lastHtml.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307373DownloadCallback implements MetadataTask.DownloadCallback
{
	final Audio307373 audio;
    final AudioItem item;

	Audio307373DownloadCallback( Audio307373 audio, AudioItem item )
	{
		this.audio = audio;

		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo info)
	{
		this.audio.showTrackInfo( this.item, info );
	}

	@Override
	public final void onDownloadError(String url, int errorCode)
	{
		// Only ERROR_PARSE and ERROR_BAD_RESPONSE record the stream's url in lastHtml. Any other
		// code is ignored and no track info is shown.
		switch( errorCode )
		{
		case MetadataTask.ERROR_PARSE:
		case MetadataTask.ERROR_BAD_RESPONSE:
			this.audio.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
