/*
 * Opens Audio307327 from the home screen through PlaylistScreenHarness and checks what the user
 * sees against what the playlist manager and AudioService do with the intents the screen sends.
 * Each test starts with the manager's static playlist cleared, so the manager has to produce the
 * list itself. The broadcasts it sends show whether it expanded the list or loaded a saved one.
 * Playback is driven by clicks, each followed by dispatch(). Track tags come from Robolectric's
 * metadata shadow, keyed through a file descriptor transform.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio307327 opened from the home screen, with the manager and AudioService run on the intents it sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio307327Test extends PlaylistScreenHarness<Audio307327> {

	public Audio307327Test() {
		super(Audio307327.class);
	}

	@Before
	public void clearTheManagersList() {
		// The manager keeps its current playlist in a static field, so it is cleared before each
		// test. Otherwise a list left by an earlier test would be used instead of being expanded
		// or loaded.
		Audio307327_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The last broadcast of the screen's playlist manager that tells how it got the list. */
	private String lastManagerBroadcast() {
		// Walks every broadcast the app has sent, in order, and keeps the latest one whose action
		// has the manager's prefix, skipping the SAVED one. It returns null if none match. For
		// example, an expanded broadcast followed by a saved one gives the expanded action.
		String last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			last = action.startsWith(P + "Audio307327.PlaylistManager.broadcast.") && !action.endsWith("SAVED") ? action : last;
		}
		return last;
	}

	@Test
	public void opensFromHomeListsItsExpandedTracksAndLoadsThemSavedNextTime() throws Exception {
		Audio307327 screen = openFromHome(2);
		// No saved list yet: the manager expands the .m3u entry and saves the result.
		assertEquals(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, lastManagerBroadcast());
		// After expanding, the manager has stored the result, so its status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio307327_PlaylistManager.getStatus(app));
		assertEquals(app.getString(R.string.Audio307327_activity_title), screen.getSupportActionBar().getTitle());
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Takbir Raya Pagi", text(row(0), R.id.audio_row_title));
		assertEquals("Takbir Hari Raya Idul Fitri", text(row(1), R.id.audio_row_description));

		// Opened again within the day, the saved list is loaded as it is.
		Audio307327_PlaylistManager.setCurrentPlaylist(null);
		Audio307327 again = openFromHome(2);
		assertEquals(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastManagerBroadcast());
		assertEquals("Takbir Raya Malam", text(row(1), R.id.audio_row_title));
	}

	@Test
	public void playsTheTappedTrackAndPausesFromTheControls() throws Exception {
		// Every data source reports a length of 2000 ms and no preparation delay, which the
		// total-time view shows as 0:02.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Audio307327 screen = openFromHome(2);
		row(1).performClick();
		// The click only sends intents, so the service state and the screen are checked after
		// dispatch() has run them.
		dispatch();
		assertEquals(AudioService.PlaybackState.Playing, audio().getState());
		assertEquals("audio307327/takbir_2.wav", audio().getCurrentItem().uri);
		assertEquals("Takbir Raya Malam", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		dispatch();
		assertEquals(AudioService.PlaybackState.Paused, audio().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// From the second track, prev goes back to the first, and the title view follows.
		screen.findViewById(R.id.prev).performClick();
		dispatch();
		assertEquals("audio307327/takbir_1.wav", audio().getCurrentItem().uri);
		assertEquals("Takbir Raya Pagi", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void showsAnAssetsTagsFromTheRowsContextMenu() throws Exception {
		// Assets share the apk's descriptor, so a track is known by its offset in it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		DataSource asset;
		try (AssetFileDescriptor afd = app.getAssets().openFd("audio307327/takbir_1.wav")) {
			// The key must be built the same way the transform builds it from the asset's start
			// offset, so the tags added below are found when the screen opens that asset.
			asset = DataSource.toDataSource("apk@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Audio307327 screen = openFromHome(2);

		// showContextMenu returns true only if a menu was shown; the latest dialog is that menu.
		assertTrue(row(0).showContextMenu());
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) ((android.app.AlertDialog) menu).getListView();
		assertEquals(app.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
		// Clicks the first entry, which the assertion above shows to be the track-info item.
		items.performItemClick(null, 0, 0);
		// The tags are read on the AsyncTask's thread, and delivered on the main one.
		for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
			// Tries up to 500 times at 10 ms each, about 5 s. Each pass idles the main looper so
			// results posted by the task run, and the loop ends as soon as showingTrackInfo is
			// set.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Takbir Raya Pagi", text(info, R.id.title_text));
		assertEquals("Imam", text(info, R.id.artist_text));
		assertEquals("Idul Fitri", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		// For this asset track, the stream status view is gone, while the title, tags and
		// description are filled.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Takbir Hari Raya Idul Fitri", text(info, R.id.description_text));
	}
}
