/*
 * Fallback for Audio307359 when a track's details cannot be read: it ends the lookup and opens the
 * track-info dialog filled from the item alone.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

final class Audio307359UpdateRunnable implements Runnable
{
	final Audio307359 owner;
	final AudioItem item;

	Audio307359UpdateRunnable(Audio307359 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * are cleared.
	 */
	@Override
	public final void run()
	{
		// Removing dialog 3 means the next showDialog(3) builds it afresh.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
