package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307373$18  implements Runnable
{
	final Audio307373 audio;
    final AudioItem item;

	Audio307373$18(Audio307373 paramTrackInfoActivity, AudioItem paramAudioItem )
	{
		this.audio = paramTrackInfoActivity;

		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );

		Audio307373.clearTrackInfo( audio );

		Audio307373.hideRefreshIcon( audio );

		// This is the fallback used when no info is available: it fills the same fields as with
		// info, from the item alone, and leaves the rest blank.
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		Audio307373.updateTrackInfoViews( audio );

		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
