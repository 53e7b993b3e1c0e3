/*
 * Runs the shared PlaylistScreenJobs tests against the Audio307324 screen. It supplies only what
 * those tests need from this screen: its description text, a way to set the manager's static
 * current playlist, and the screen fields that hold the track-info task, the last bad status page
 * and the item waiting for track info.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.AsyncTask;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio307324's jobs as the app joins it ({@link PlaylistScreenJobs}), with its mended slips: the
 * cancel group cancels the download, the stream info shows unique listeners and the song title,
 * Audio307324DownloadCallback keeps a bad status page, Audio307324TrackInfoCallback shows the tags
 * and Audio307324ErrorRunnable says a look-up had nothing to do.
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
		// The shared checks ask for lastBadUrl, but this screen keeps a bad status page in
		// lastBadHtml, so that field is returned.
		return act().lastBadHtml;
	}

	@Override
	AudioItem pendingItem() {
		return act().pendingTrackInfoItem;
	}
}
