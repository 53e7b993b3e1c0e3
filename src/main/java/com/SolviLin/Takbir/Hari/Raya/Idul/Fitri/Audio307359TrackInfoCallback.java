package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307359$17 implements TrackInfoCallback
{
	final Audio307359 owner;
	final AudioItem item;

	Audio307359$17(Audio307359 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	/**
	 * Swaps dialog 3 for dialog 2 showing the item's info. A null trackinfo leaves artist, album
	 * and year empty rather than null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		
    		owner.trackInfoDescription = item.description;
    		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
