/*
 * Delivers a TrackInfo result for a fixed AudioItem into Audio307359's track-info fields and opens
 * dialog 2. trackInfoTask and pendingTrackItem are nulled because the lookup they track has ended.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307359TrackInfoCallback implements TrackInfoCallback
{
	final Audio307359 owner;
	final AudioItem item;

	Audio307359TrackInfoCallback(Audio307359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Swaps the progress dialog (3) for the track-info dialog (2) showing the item's info. A null
	 * TrackInfo leaves artist, album and year empty rather than null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared on every result, since no Shoutcast text comes through this path.
		owner.trackInfoShoutcast = "";
		
    		owner.trackInfoDescription = item.description;
    		// The scroll is reset so the dialog opens at its top.
    		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
