/*
 * Runs the shared PlaylistScreenJobs tests against Audio307356 with its own description, manager
 * hook and field names, and adds one test of when a fresh start begins playback. That test gives
 * AudioService a different playlist and plays it. It then checks that opening the screen leaves
 * that list playing, and that after a stop the next opening plays the screen's own first track.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio307356's jobs as the app joins it ({@link PlaylistScreenJobs}), with its mended slips: a
 * fresh start plays only when the service is stopped, Audio307356DownloadCallback keeps a bad
 * status page in lastHtml, Audio307356TrackInfoCallback and Audio307356UpdateRunnable fill the
 * trackInfo fields (the year as the year), and Audio307356ErrorRunnable reports a failed look-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307356Test extends PlaylistScreenJobs<Audio307356> {

	public Audio307356Test() {
		super(Audio307356.class, "4.");
	}

	@Override
	String description() {
		return "Takbir Hari Raya Idul Fitri, set 4";
	}

	@Override
	void setManagerPlaylist(Playlist list) {
		Audio307356_PlaylistManager.setCurrentPlaylist(list);
	}

	@Override
	AsyncTask<?, ?, ?> trackInfoTask() {
		return act().trackInfoTask;
	}

	@Override
	String lastBadUrl() {
		return act().lastHtml;
	}

	@Override
	AudioItem pendingItem() {
		return act().trackInfoItem;
	}

	@Test
	public void startPlaysOnlyWhenTheServiceIsStopped() throws Exception {
		// The start test is isStopped(). A service busy with another list keeps it.
		screen.pause().stop().destroy();
		Playlist other = new Playlist.PlaylistBuilder("Audio307320/other", "Other").addTracks(
				new String[] {"audio307320/takbir_1.wav"}, new String[] {"Other"}, new String[] {""},
				new String[] {"asset"}).build();
		audio().setPlaylist(other);
		// onStartCommand is called directly with the play action, so the service is already
		// playing the other list before the screen opens.
		audio().onStartCommand(new Intent(audio().getPlayAction(), null, app, AudioService.class), 0, 1);
		dispatch();
		open();
		assertEquals(track(1), rowTitle(0));
		// The screen lists its own tracks, but the service keeps the other playlist and goes on
		// playing it.
		assertTrue(audio().getPlaylist() == other && audio().isPlaying());
		assertEquals("Other", audio().getNowPlayingText());
		// Stopped, the next fresh start plays its own first track.
		audio().onStartCommand(new Intent(audio().getStopAction(), null, app, AudioService.class), 0, 1);
		// Once the service is stopped, closing and reopening the screen counts as a fresh start
		// that may play.
		screen.pause().stop().destroy();
		open();
		assertTrue(audio().isPlaying());
		assertEquals(track(1), audio().getNowPlayingText());
	}
}
