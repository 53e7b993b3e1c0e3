/*
 * Ends an Audio307373 track-info lookup that has no details: it drops dialog 3 and the lookup
 * state, then opens dialog 2.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307373UpdateRunnable  implements Runnable
{
	final Audio307373 audio;
    final AudioItem item;

	Audio307373UpdateRunnable( Audio307373 audio, AudioItem item )
	{
		this.audio = audio;

		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );

		audio.trackInfoTask = null;

		audio.trackInfoItem = null;

		// This is the fallback used when no info is available: it fills the same fields as with
		// info, from the item alone, and leaves the rest blank.
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		// The scroll is reset so the dialog starts at its top rather than where a previous track
		// left it.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
