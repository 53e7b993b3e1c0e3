/*
 * Checks the Playlist model on its own, without services. It covers how next and previous move the
 * current index under each repeat mode, that shuffle changes play order but not where items are
 * stored, and that an AudioItem comes back whole from a parcelled Bundle. list builds n asset
 * tracks and reuses the titles array as descriptions.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist model's own rules: moves at the list ends, shuffle, parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

	private static Playlist list(int n, Playlist.RepeatMode repeat) {
		// Three parallel arrays with one entry per track; the titles array is passed again as the
		// descriptions.
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "audio307320/t" + i + ".wav";
			titles[i] = "T" + i;
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, titles, types);
		builder.repeatMode = repeat;
		return builder.build();
	}

	@Test
	public void nextAndPreviousStopOrWrapAtTheEnds() {
		Playlist off = list(3, Playlist.RepeatMode.OFF);
		// A new list starts at -1 with nothing current, so the first next lands on index 0.
		assertEquals(-1, off.getCurrentIndex());
		assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		// With OFF, previous at the first index and an automatic next at the last both return
		// false and leave the index unchanged.
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());

		Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next goes from 2 to 0 and previous from 0 back to 2.
		assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK keeps index 1 on an AUTOMATIC advance, but a MANUAL next still moves to 2 and
		// then stops at the end.
		assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

		// An empty list cannot advance, even with ALL_TRACKS.
		assertFalse(list(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleWalksEveryItemOnceAndKeepsItemOrder() {
		Playlist playlist = list(8, Playlist.RepeatMode.OFF);
		AudioItem first = playlist.getItem(0);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> walked = new ArrayList<>();
		// Shuffles up to 5 times while the walk still comes out in natural order, since a shuffle
		// of 8 items can leave that order by chance.
		for (int attempt = 0; attempt < 5 && (walked.isEmpty() || walked.equals(List.of(0, 1, 2, 3, 4, 5, 6, 7))); attempt++) {
			playlist.shuffle();
			playlist.setCurrentIndex(0);
			walked.clear();
			// Start from the first item in play order: step back from item 0 to the start.
			while (playlist.previous()) {
			}
			// After previous has stepped back as far as it goes, this walk with next records every
			// index in play order.
			do {
				walked.add(playlist.getCurrentIndex());
			} while (playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		assertEquals(8, walked.size());
		assertEquals(8, new HashSet<>(walked).size());
		assertNotEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), walked);
		// Item 0 is still the same object, so shuffling reorders play order only, not storage.
		assertSame(first, playlist.getItem(0));

		Playlist copy = list(8, Playlist.RepeatMode.OFF);
		// The copy has the same items in natural order: isSameAs accepts it, while hasSameOrder
		// and isIdentical reject it.
		assertTrue(playlist.hasSameOrder(playlist));
		assertFalse(playlist.hasSameOrder(copy));
		assertTrue(playlist.isSameAs(copy));
		assertFalse(playlist.isIdentical(copy));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://127.0.0.1:8089/stream", "Live", "desc", AudioItem.TrackType.STREAM);
		item.year = "2024";
		Bundle bundle = new Bundle();
		// The item goes through a Bundle written to a Parcel and read back. setClassLoader lets
		// getParcelable find the AudioItem class.
		bundle.putParcelable("GettingTrackInfo", item);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle read = Bundle.CREATOR.createFromParcel(parcel);
		read.setClassLoader(AudioItem.class.getClassLoader());
		AudioItem copy = read.getParcelable("GettingTrackInfo");
		parcel.recycle();
		assertEquals("Live", copy.title);
		assertEquals("desc", copy.description);
		assertEquals("2024", copy.year);
		assertTrue(copy.type.isLiveStream());
		assertTrue(AudioItem.areSame(item, copy));
		assertFalse(copy.isDownloadable());
		// Two empty items are not counted as the same by areSame.
		assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
	}
}
