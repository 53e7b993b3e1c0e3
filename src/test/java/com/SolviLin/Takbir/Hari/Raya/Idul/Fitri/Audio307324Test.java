package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Activity;
import android.os.AsyncTask;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio307324's jobs as the app joins it ({@link PlaylistScreenJobs}), with its mended slips:
 * S12 (the cancel group cancels the download), S7 (unique listeners and the song title), S2 ($16
 * keeps a bad status page), S4 ($17 shows the tags), S6 ($19 says a look-up had nothing to do).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307324Test extends PlaylistScreenJobs {

	@Override
	Class<? extends Activity> screenClass() {
		return Audio307324.class;
	}

	@Override
	String nn() {
		return "307324";
	}

	@Override
	String set() {
		return "2";
	}

	@Override
	void setManagerPlaylist(Playlist list) {
		Audio307324_PlaylistManager.setCurrentPlaylist(list);
	}

	@Override
	AsyncTask<?, ?, ?> trackInfoTask() {
		return ((Audio307324) screen).trackInfoTask;
	}

	@Override
	String lastBadUrl() {
		return ((Audio307324) screen).lastBadHtml;
	}

	@Override
	AudioItem pendingItem() {
		return ((Audio307324) screen).pendingTrackInfoItem;
	}

	@Override
	boolean showingTrackInfo() {
		return ((Audio307324) screen).showingTrackInfo;
	}
}
