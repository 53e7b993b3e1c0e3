/*
 * Carries a MetadataTask's result for one AudioItem back to Audio307359. A completed download is
 * handed to showTrackInfo together with that item, and errors can only update lastInfoHtml.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307359DownloadCallback implements MetadataTask.DownloadCallback
{
	final Audio307359 owner;
	final AudioItem item;

	Audio307359DownloadCallback(Audio307359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo info)
	{
		// The item captured at construction is passed, not whichever item the screen is handling
		// by then.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String url, int errorCode)
	{
		switch (errorCode)
		{
		default:
			break;

		// Only ERROR_PARSE and ERROR_BAD_RESPONSE keep the stream's url in lastInfoHtml. All
		// other codes are ignored.
		case MetadataTask.ERROR_PARSE:
		case MetadataTask.ERROR_BAD_RESPONSE:
			owner.lastInfoHtml = url;
			break;
		}
	}
}
