package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.AsyncTask;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio307324's jobs as the app joins it ({@link PlaylistScreenJobs}), with its mended slips:
 * S12 (the cancel group cancels the download), S7 (unique listeners and the song title), S2 ($16
 * keeps a bad status page), S4 ($17 shows the tags), S6 ($19 says a look-up had nothing to do).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307324Test extends PlaylistScreenJobs<Audio307324> {

	public Audio307324Test() {
		super(Audio307324.class, "2.");
	}

	@Override
	String description() {
		return "Takbir Hari Raya Idul Fitri, set 2";
	}

	@Override
	void setManagerPlaylist(Playlist list) {
		Audio307324_PlaylistManager.setCurrentPlaylist(list);
	}

	@Override
	AsyncTask<?, ?, ?> trackInfoTask() {
		return act().trackInfoTask;
	}

	@Override
	String lastBadUrl() {
		return act().lastBadHtml;
	}

	@Override
	AudioItem pendingItem() {
		return act().pendingTrackInfoItem;
	}
}
