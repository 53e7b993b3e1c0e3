/*
 * Opens Audio307379 through its home-screen row and follows three paths. The first is the playlist
 * manager building, saving and later reloading the track list. The second is a row tap and the
 * on-screen controls driving AudioService. The third is the long-press track-info flow, whose
 * background task reads tags from the packaged assets. Each test starts with the manager's current
 * playlist cleared and every shadow media player reporting a 2000 ms track. Shadow data sources
 * are reset afterwards so that registered tags and transforms do not carry over into the next
 * test.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio307379 opened from the home screen: its list from its manager, playback and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio307379Test extends PlaylistScreenHarness<Audio307379> {

	public Audio307379Test() {
		super(Audio307379.class);
	}

	@Before
	public void openFromItsHomeRow() {
		// Clearing the current playlist makes the screen go through the manager's file load,
		// instead of reusing a list kept from an earlier test.
		Audio307379_PlaylistManager.setCurrentPlaylist(null);
		// Every source the shadow player prepares reports 2000 ms. That value later shows as
		// "0:02" in time_total.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Position 8 is where HomeActivityTest finds the Audio307379 title in the home list.
		openFromHome(8);
	}

	@After
	public void resetDataSources() {
		DataSource.reset();
	}

	@Test
	public void listsTheTracksOfItsM3uSavesAndLoadsThem() throws Exception {
		assertEquals(act().getString(R.string.Audio307379_activity_title), act().getSupportActionBar().getTitle());
		// Nothing saved yet: the load finds no file, the arrays are expanded and the list saved.
		assertEquals(PlaylistStatus.SAVED, Audio307379_PlaylistManager.readStatus(act()));
		// The first open has to write its list to this file in the app's files dir. The second
		// open below depends on that file.
		assertTrue(app.getFileStreamPath("Audio307379_playlist.json").exists());
		assertEquals(3, adapter().getItemCount());
		assertEquals("Takbir Raya 2", text(row(1), R.id.audio_row_title));
		assertEquals("Takbir Hari Raya Idul Fitri", text(row(1), R.id.audio_row_description));

		// Opened again, the screen takes the saved list, which is less than a day old.
		Audio307379_PlaylistManager.setCurrentPlaylist(null);
		// A second instance, opened after the current playlist is cleared again, must read the
		// file the first one saved. Its status is therefore FRESH rather than SAVED.
		Audio307379 again = open();
		assertEquals(PlaylistStatus.FRESH, Audio307379_PlaylistManager.readStatus(again));
		assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
		row(1).performClick();
		dispatch();
		assertEquals(AudioService.PlaybackState.Playing, audio().getState());
		assertEquals("audio307379/takbir_2.wav", audio().getCurrentItem().uri);
		assertEquals("Takbir Raya 2", text(act().getWindow().getDecorView(), R.id.track_title));
		// The 2000 ms duration reported by the shadow player is formatted as minutes and seconds.
		assertEquals("0:02", text(act().getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, act().findViewById(R.id.pause).getVisibility());

		act().findViewById(R.id.pause).performClick();
		dispatch();
		assertEquals(AudioService.PlaybackState.Paused, audio().getState());
		assertEquals(View.VISIBLE, act().findViewById(R.id.play).getVisibility());

		// Next moves on from the second asset, at row 1, to the third asset, so the title and uri
		// both change to track 3.
		act().findViewById(R.id.next).performClick();
		dispatch();
		assertEquals("audio307379/takbir_3.wav", audio().getCurrentItem().uri);
		assertEquals("Takbir Raya 3", text(act().getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void showsTheTrackInfoFromTheAssetTags() throws Exception {
		// Every asset is read through the apk's one descriptor, so the first track's tags go with its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		DataSource asset;
		try (AssetFileDescriptor first = app.getAssets().openFd("audio307379/takbir_1.wav")) {
			// The shadow retriever keys tags by data source. The transform turns every descriptor
			// source into "offset N", so a key built from the first asset's start offset attaches
			// these tags to that track only.
			asset = DataSource.toDataSource("offset " + first.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Takbir Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		// performLongClick returns true only when the long click was handled, which here means the
		// row's context menu was opened.
		assertTrue(row(0).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The row's context menu, as the framework shows it: its one item is Track info.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act().getString(R.string.audio_context_menu_track_info),
				menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// Picking Track info shows the progress dialog at once, while trackInfoTask is still
		// running in the background.
		assertTrue(shadowOf(act()).getDialogById(Audio307379.PROGRESS_DIALOG).isShowing());
		// The test waits on the task's future for up to 20 seconds and then idles the main looper.
		// This lets the result callback, which is posted back to the UI thread, run before the
		// dialog is checked.
		act().trackInfoTask.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// The callback removed the progress dialog and showed the track info.
		assertNull(shadowOf(act()).getDialogById(Audio307379.PROGRESS_DIALOG));
		assertEquals(Integer.valueOf(Audio307379.TRACK_INFO_DIALOG), shadowOf(act()).getLastShownDialogId());

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		View view = info.findViewById(R.id.scrollview);
		assertEquals("Takbir Raya 1", text(view, R.id.title_text));
		assertEquals("Takbir Choir", text(view, R.id.artist_text));
		assertEquals("Idul Fitri", text(view, R.id.album_text));
		assertEquals("2024", text(view, R.id.year_text));
		assertEquals("Takbir Hari Raya Idul Fitri", text(view, R.id.description_text));
		// The shoutcast heading stays hidden for an asset track, since such a track has no stream
		// status to show.
		assertEquals(View.GONE, view.findViewById(R.id.shoutcast_heading).getVisibility());
	}
}
