/*
 * Runs the shared PlaylistScreenRig tests against Audio307362 with two tracks and an empty prefix,
 * then tests this screen's own behaviour. reopenWithManager writes a status into the manager's
 * shared preferences between a full close and a fresh build. This lets a test check whether the
 * new screen sends a LOAD to the manager. Other tests cover the cache sync when the screen
 * reconnects and the fallbacks for track info on assets and failing streams.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Audio307362: the jobs of a playlist screen (PlaylistScreenRig), then what its own code differs in. */
@RunWith(RobolectricTestRunner.class)
public class Audio307362Test extends PlaylistScreenRig<Audio307362> {

	/**
	 * The manager's name, used both as its preferences file and as the prefix of its actions.
	 */
	private static final String MANAGER = P + "Audio307362.PlaylistManager";

	public Audio307362Test() {
		super(Audio307362.class, 2, "");
	}

	/** Closes the screen, stores the manager's status and opens the screen again. */
	private void reopenWithManager(PlaylistStatus status) {
		screen.pause().stop().destroy();
		// commit() writes synchronously, so the screen built below reads the new status. Clearing
		// started keeps service starts from earlier openings out of the counts.
		app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", status.name()).commit();
		started.clear();
		screen = Robolectric.buildActivity(Audio307362.class).setup();
	}

	// ---- what differs in this screen ---------------------------------------------------------

	@Test
	public void itLoadsUnlessTheManagerIsLoadingOrExpanding() {
		reopenWithManager(PlaylistStatus.LOADING);
		assertTrue(started(MANAGER + ".action.LOAD").isEmpty());

		reopenWithManager(PlaylistStatus.EXPANDING);
		assertTrue(started(MANAGER + ".action.LOAD").isEmpty());
		// While the manager is expanding, the refresh item carries an action view, and no load is
		// sent.
		assertNotNull(MenuItemCompat.getActionView(option(R.id.refresh)));

		reopenWithManager(PlaylistStatus.SAVED);
		// With a saved list, exactly one LOAD is started.
		assertEquals(1, started(MANAGER + ".action.LOAD").size());
	}

	@Test
	public void theSyncOnConnectKeepsPresentFilesPlayableWithoutNetworkAndDropsMissingOnes() throws Exception {
		// Waits for AudioCache's LOADED broadcast so the cache entries below are edited only after
		// the cache has loaded.
		runUntil(() -> {
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (intent.getAction().equals(P + "AudioCache.broadcast.LOADED")) {
					return true;
				}
			}
			return false;
		});
		File present = new File(app.getFilesDir(), "present.wav");
		// Creates an empty file for the kept entry to point at; gone.wav is never created, so the
		// dropped entry points at nothing.
		new FileOutputStream(present).close();
		String kept = adapter().getItem(0).uri;
		String dropped = adapter().getItem(1).uri;
		cache().setFilePath(kept, present.getPath());
		cache().setPlayable(kept, true);
		cache().setFilePath(dropped, new File(app.getFilesDir(), "gone.wav").getPath());
		cache().setPlayable(dropped, true);
		// Read-only storage: cached files can be played, nothing can be downloaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		screen.pause().stop();
		// Stopping and restarting the screen makes it connect again, which runs the sync this test
		// is named for.
		screen.restart().start().resume();
		// The dropped entry loses playable once its file is found missing, while the kept one
		// stays playable even though storage is read-only.
		runUntil(() -> !cache().getItem(dropped).playable);
		assertTrue(cache().getItem(kept).playable);
	}

	@Test
	public void assetAndStreamInfoFallBackToTheTrackAndAFailingStreamIsAskedOnce() throws Exception {
		adapter().getItem(1).uri = "audio307362/missing.wav";
		assertEquals("Takbir Raya 2", trackInfo(1));
		assertEquals("Takbir Hari Raya Idul Fitri", infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));

		badStatus = true;
		webTrack(AudioItem.TrackType.STREAM);
		assertEquals("Takbir Raya 2", trackInfo(1));
		assertEquals("Takbir Raya 2", trackInfo(1));
		assertFalse(infoText(R.id.description_text).isEmpty());
		// Even with the status request failing, the description still has text, and repeated
		// look-ups ask the server only once.
		assertEquals(1, statusHits.get());
	}
}
