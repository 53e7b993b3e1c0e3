package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307359$16 implements MetadataTask.DownloadCallback
{
	final Audio307359 owner;
	final AudioItem item;

	Audio307359$16(Audio307359 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		switch (i)
		{
		default:
			break;

		// Only codes -3 and -1 keep the message in lastInfoHtml. All other codes are ignored.
		case -3: // '\ufffd'
		case -1: // '\uffff'
			owner.lastInfoHtml = s;
			break;
		}
	}
}
