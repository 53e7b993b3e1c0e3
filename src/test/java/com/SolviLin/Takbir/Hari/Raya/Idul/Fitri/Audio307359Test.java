/*
 * Runs the shared PlaylistScreenRig tests against Audio307359 with two tracks and an empty prefix.
 * It then checks where this screen's code differs: acting on another row while one plays, track
 * info for an asset that cannot be opened, and a failing stream that is asked about only once.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio307359: the jobs of a playlist screen (PlaylistScreenRig), then what its own code differs in. */
@RunWith(RobolectricTestRunner.class)
public class Audio307359Test extends PlaylistScreenRig<Audio307359> {

	public Audio307359Test() {
		super(Audio307359.class, 2, "");
	}

	// ---- what differs in this screen ---------------------------------------------------------

	@Test
	public void pauseAndStopOfAnotherRowLeaveThePlayingTrackAndSelection() throws Exception {
		// Both calls target row 1 while row 0 plays, so the first track must stay current and keep
		// playing.
		force(1, 16);
		force(1, 17);
		dispatch();
		assertTrue(audio().isPlaying());
		assertEquals(0, audio().getPlaylist().getCurrentIndex());
		assertEquals("audio307359/takbir_1.wav", audio().getCurrentItem().uri);
	}

	@Test
	public void anAssetThatCannotBeOpenedStillShowsItsTitleAndDescription() throws Exception {
		// Pointing the item at a missing asset makes the tag read fail; the dialog still shows the
		// title and description but no artist.
		adapter().getItem(1).uri = "audio307359/missing.wav";
		assertEquals("Takbir Raya 2", trackInfo(1));
		assertEquals("Takbir Hari Raya Idul Fitri", infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));
	}

	@Test
	public void aFailingStreamIsAskedOnceAndNoPendingTrackToasts() throws Exception {
		badStatus = true;
		webTrack(AudioItem.TrackType.STREAM);
		assertEquals("Takbir Raya 2", trackInfo(1));
		assertEquals("Takbir Raya 2", trackInfo(1));
		// With the status request failing, the second look-up of the same stream does not ask
		// again, so statusHits stays at 1.
		assertEquals(1, statusHits.get());

		// Showing dialog 3 with no track pending only toasts that the track info is unavailable.
		act().showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
