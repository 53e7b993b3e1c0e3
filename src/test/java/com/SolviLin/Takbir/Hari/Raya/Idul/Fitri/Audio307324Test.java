package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio307324 as the app joins it: its real list, AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio307324Test extends ScreenHarness {

	@Test
	public void listsItsTracksAndPlaysThemFromTheControls() throws Exception {
		Audio307324 screen = open(Audio307324.class);
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Takbir Raya 2.1", rowTitle(0));
		assertEquals("Takbir Raya 2.3", rowTitle(2));
		// A fresh start plays the first track.
		assertTrue(audio.isPlaying());
		assertEquals("Takbir Raya 2.1", text(R.id.track_title));

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		row(2).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("Takbir Raya 2.3", audio.getNowPlayingText());
	}
}
