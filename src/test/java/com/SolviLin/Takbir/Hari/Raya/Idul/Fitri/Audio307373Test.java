/*
 * Runs the shared playlist-screen checks of PlaylistScreenRig against Audio307373, then adds
 * checks for the two places where this screen behaves on its own: the text it shares for a row,
 * and the track-info dialog that its loose callbacks fill in. The stream test switches the rig's
 * status lookup to fail with badStatus and reads the rig's statusHits counter to see how often
 * that lookup ran.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio307373: the jobs of a playlist screen (PlaylistScreenRig), then what its own code differs in. */
@RunWith(RobolectricTestRunner.class)
public class Audio307373Test extends PlaylistScreenRig<Audio307373> {

	public Audio307373Test() {
		super(Audio307373.class, 3, "8.");
	}

	// ---- what differs in this screen: a row's share text --------------------------------------

	@Override
	@Test
	public void sharesThePlayingTrackAndARow() {
		act().onOptionsItemSelected(option(R.id.share));
		Intent send = shadowOf(act()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act().getString(R.string.listening_to, "Takbir Raya 8.1"), send.getStringExtra(Intent.EXTRA_TEXT));
		// A row's text keeps this screen's order: Title (Album, Artist, Year), then a web address.
		AudioItem web = webTrack(AudioItem.TrackType.URL);
		// The artist and album are set after webTrack returns. The expected text therefore shows
		// that the share text is built from the row's fields at the moment the row is selected,
		// with the album first: "(Raya, Muadzin)".
		web.artist = "Muadzin";
		web.album = "Raya";
		select(2, 4);
		assertEquals(act().getString(R.string.listening_to, web.title + " (Raya, Muadzin) " + web.uri),
				shadowOf(act()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	// ---- what differs in this screen: its loose track-info callbacks ---------------------------

	@Test
	public void aStreamShowsItsSongTitleAndAFailingOneIsAskedOnce() throws Exception {
		AudioItem stream = webTrack(AudioItem.TrackType.STREAM);
		select(2, 6);
		runUntil(() -> infoDialog() != null);
		String br = System.lineSeparator();
		// The stream title and the song title are joined by two line separators. Using
		// System.lineSeparator ties the expected text to the platform's separator rather than to a
		// fixed "\n".
		assertEquals(stream.title + br + br + "Allahu Akbar", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).startsWith(act().getString(R.string.metadata_status_online)));
		answer(DialogInterface.BUTTON_POSITIVE);

		// From here on the status lookup fails. Each of the two openings must still show the
		// dialog with the bare title and no shoutcast text. The counter then reads 2 after both
		// openings.
		badStatus = true;
		for (int i = 0; i < 2; i++) {
			select(2, 6);
			runUntil(() -> infoDialog() != null);
			assertEquals(stream.title, infoText(R.id.title_text));
			assertNull(infoText(R.id.shoutcast_text));
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(2, statusHits.get());
	}

	@Test
	public void aMissingAssetStillShowsTheTrackAndNoItemToasts() throws Exception {
		AudioItem missing = adapter().getItem(1);
		// The uri is pointed at an asset path that has no tags to read. The title and description
		// must still come from the item itself, while the artist field stays empty.
		missing.uri = "audio307373/missing.wav";
		select(1, 6);
		runUntil(() -> infoDialog() != null);
		assertEquals(missing.title, infoText(R.id.title_text));
		assertEquals(missing.description, infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));
		answer(DialogInterface.BUTTON_POSITIVE);

		// Asking for dialog 3 directly, outside the row flow, must end in the
		// unable_to_get_track_info toast. The looper is idled first so that the posted toast is
		// shown before it is read.
		act().showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
