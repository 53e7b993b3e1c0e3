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
	public final void onInfoReceived(ShoutcastInfo info)
	{
		Audio307373.showTrackInfo( this.audio, this.item, info );
	}

	@Override
	public final void onError(String path, int message)
	{
		// Only codes -3 and -1 record the path in lastBadHtml. Any other code is ignored and no
		// track info is shown.
		switch( message )
		{
		case -3:
		case -1:
			this.audio.lastBadHtml = path;
			break;
		default:
			break;
		}
	}
}
