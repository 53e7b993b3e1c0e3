/*
 * Copies a TrackInfo result for one AudioItem into Audio307373's track-info fields and swaps
 * dialog 3 for dialog 2. trackInfoTask and trackInfoItem are nulled because the lookup has ended.
 * The dialog reads these fields when it is shown, so all of them are written before showDialog.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307373TrackInfoCallback implements TrackInfoCallback
{
	final Audio307373 audio;
    final AudioItem item;

	Audio307373TrackInfoCallback( Audio307373 audio, AudioItem item )
	{
		this.audio = audio;

		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		audio.removeDialog( 3 );

		audio.trackInfoTask = null;

		// Title and description always come from the item, whatever info was returned.
		audio.trackInfoTitle = this.item.title;

		// With no info, artist, album and year are blanked so that values from an earlier track
		// are not shown.
		if( info != null )
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Always cleared, since this callback carries no Shoutcast data.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		// Each new result opens the dialog scrolled to its top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.trackInfoItem = null;
		audio.showDialog( 2 );
	}
}
