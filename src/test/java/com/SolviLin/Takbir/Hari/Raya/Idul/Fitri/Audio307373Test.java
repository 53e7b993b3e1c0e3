package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

/**
 * Audio307373 started as the home screen starts it, with AudioService and AudioCacheService bound
 * for real; the test runs every service the screen starts. Web tracks and the SHOUTcast status page
 * are served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307373Test extends PlaylistScreenHarness<Audio307373> {

	public Audio307373Test() {
		super(Audio307373.class);
	}

	@Before
	public void startScreen() throws Exception {
		openWith(3);
	}

	/** Turns row 2 into a web track (or a live stream) served by the test server. */
	private AudioItem webTrack(AudioItem.TrackType type) {
		AudioItem item = adapter().getItem(2);
		item.type = type;
		item.uri = url("/takbir.wav");
		return item;
	}

	// ---- jobs ----------------------------------------------------------------------------------

	@Test
	public void opensWithItsAssetTracksAndPlaysTheFirst() {
		assertEquals(act().getString(R.string.Audio307373_activity_title), act().getSupportActionBar().getTitle());
		assertEquals("Takbir Raya 8.1", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("audio307373/takbir_3.wav", adapter().getItem(2).uri);
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals("Takbir Raya 8.1", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void rowsAndControlsDriveTheService() throws Exception {
		row(1).performClick();
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		click(R.id.pause);
		runUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		click(R.id.next);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(2));
		click(R.id.prev);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		act().onOptionsItemSelected(option(R.id.stop));
		runUntil(() -> audio().isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatIndicatorsToggleTheModes() {
		ImageView play = (ImageView) view(R.id.play);
		click(R.id.indicator_shuffle);
		assertEquals(act().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(act().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheAssetAndTheWebTrackTags() throws Exception {
		AudioItem asset = adapter().getItem(0);
		select(0, 6);
		runUntil(() -> infoDialog() != null);
		assertEquals(asset.title, infoText(R.id.title_text));
		assertEquals(asset.description, infoText(R.id.description_text));
		answer(DialogInterface.BUTTON_POSITIVE);

		AudioItem web = webTrack(AudioItem.TrackType.URL);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		select(2, 6);
		runUntil(() -> infoDialog() != null);
		assertEquals("Muadzin", infoText(R.id.artist_text));
		assertEquals("2024", infoText(R.id.year_text));
		assertNull(infoText(R.id.shoutcast_text));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (int group = 1; group <= 3; group++) {
			select(1, group);
		}
		List<Intent> sets = started(SetRingtoneService.class.getName());
		assertEquals(3, sets.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(new int[] {1, 2, 4}[i], sets.get(i).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
			AudioItem item = sets.get(i).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
			assertEquals("audio307373/takbir_2.wav", item.uri);
		}
	}

	@Test
	public void sharesThePlayingTrackAndARow() {
		act().onOptionsItemSelected(option(R.id.share));
		Intent send = shadowOf(act()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act().getString(R.string.listening_to, "Takbir Raya 8.1"), send.getStringExtra(Intent.EXTRA_TEXT));
		// A row's text keeps this screen's order: Title (Album, Artist, Year), then a web address.
		AudioItem web = webTrack(AudioItem.TrackType.URL);
		web.artist = "Muadzin";
		web.album = "Raya";
		select(2, 4);
		assertEquals(act().getString(R.string.listening_to, web.title + " (Raya, Muadzin) " + web.uri),
				shadowOf(act()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesThroughItsManager() throws Exception {
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		runUntil(() -> MenuItemCompat.getActionView(refresh) == null
				&& Audio307373_PlaylistManager.getStatus(act()) == PlaylistStatus.SAVED);
		List<Intent> expands = started(P + "Audio307373.PlaylistManager.action.EXPAND");
		assertEquals(R.array.Audio307373_track_files,
				expands.get(expands.size() - 1).getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0));
		assertEquals(3, adapter().getItemCount());
	}

	@Test
	public void cacheGroupsAreOfferedWhereTheyActAndTheRowsFollowTheCache() throws Exception {
		assertNull(contextItem(0, 11));
		AudioItem web = webTrack(AudioItem.TrackType.URL);
		assertNotNull(contextItem(2, 11));
		int[] refreshes = {0};
		adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		select(2, 12);
		runUntil(() -> cache().isCached(web.uri));
		assertTrue(refreshes[0] > 0);
		assertNull(contextItem(2, 12));
		select(2, 19);
		runUntil(() -> !cache().isCached(web.uri));
		assertNull(contextItem(1, 16));
		select(0, 16);
		runUntil(() -> audio().isPaused());
		select(0, 17);
		runUntil(() -> audio().isStopped());
		select(1, 14);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));

		// The sync task runs when the cache connects: a cached track whose file is gone is unplayable.
		cache().setFilePath(web.uri, app.getFilesDir() + "/gone.wav");
		cache().setPlayable(web.uri, true);
		screen.pause().stop();
		screen.restart().start().resume();
		runUntil(() -> !cache().getItem(web.uri).playable);
	}

	// ---- what differs in this screen: its loose track-info callbacks ---------------------------

	@Test
	public void aStreamShowsItsSongTitleAndAFailingOneIsAskedOnce() throws Exception {
		AudioItem stream = webTrack(AudioItem.TrackType.STREAM);
		select(2, 6);
		runUntil(() -> infoDialog() != null);
		String br = System.lineSeparator();
		assertEquals(stream.title + br + br + "Allahu Akbar", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).startsWith(act().getString(R.string.metadata_status_online)));
		answer(DialogInterface.BUTTON_POSITIVE);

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
		missing.uri = "audio307373/missing.wav";
		select(1, 6);
		runUntil(() -> infoDialog() != null);
		assertEquals(missing.title, infoText(R.id.title_text));
		assertEquals(missing.description, infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));
		answer(DialogInterface.BUTTON_POSITIVE);

		act().showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
