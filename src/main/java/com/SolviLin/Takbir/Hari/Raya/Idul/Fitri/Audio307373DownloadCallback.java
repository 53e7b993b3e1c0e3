package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307373$16 implements MetadataTask.DownloadCallback
{
	final Audio307373 audio;
    final AudioItem item;

	Audio307373$16( Audio307373 paramTrackInfoActivity, AudioItem paramAudioItem )
	{
		this.audio = paramTrackInfoActivity;

		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloadComplete(ShoutcastInfo info)
	{
		this.audio.showTrackInfo( this.item, info );
	}

	@Override
	public final void onDownloadError(String path, int message)
	{
		// Only codes -3 and -1 record the path in lastHtml. Any other code is ignored and no
		// track info is shown.
		switch( message )
		{
		case -3:
		case -1:
			this.audio.lastHtml = path;
			break;
		default:
			break;
		}
	}
}
