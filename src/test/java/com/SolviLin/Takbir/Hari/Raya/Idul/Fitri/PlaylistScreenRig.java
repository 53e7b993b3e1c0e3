package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The jobs of a two-track playlist screen, run through {@link PlaylistScreenHarness}. */
abstract class PlaylistScreenRig<T extends AppCompatActivity> extends PlaylistScreenHarness<T> {

	private final String nn;

	PlaylistScreenRig(Class<T> type) {
		super(type);
		this.nn = type.getSimpleName().substring(5);
	}

	@Before
	public void startScreen() throws Exception {
		openWith(2);
	}

	// ---- jobs --------------------------------------------------------------------------------

	@Test
	public void opensWithTheExpandedAssetTracksAndPlaysTheFirst() {
		int title = act().getResources().getIdentifier("Audio" + nn + "_activity_title", "string", app.getPackageName());
		assertEquals(act().getString(title), act().getSupportActionBar().getTitle());
		assertEquals("Takbir Raya 2", ((TextView) row(1).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("audio" + nn + "/takbir_1.wav", audio().getCurrentItem().uri);
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals("Takbir Raya 1", text(R.id.track_title));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void rowAndControlsDriveTheService() throws Exception {
		row(1).performClick();
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.pause);
		runUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		click(R.id.prev);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(0));
		click(R.id.next);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		act().onOptionsItemSelected(option(R.id.stop));
		runUntil(() -> audio().isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
	}

	@Test
	public void shuffleAndRepeatToggleAndReachTheService() {
		click(R.id.indicator_shuffle);
		assertEquals(act().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(act().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void trackInfoShowsAssetUrlAndStreamDetails() throws Exception {
		assertEquals("Takbir Raya 1", trackInfo(0));
		assertEquals("Takbir Hari Raya Idul Fitri", infoText(R.id.description_text));
		assertNull(infoText(R.id.shoutcast_text));

		// A URL track: artist, album and year come from its tags (through the screen's $17).
		AudioItem web = adapter().getItem(1);
		web.type = AudioItem.TrackType.URL;
		web.uri = url("/takbir.wav");
		DataSource source = DataSource.toDataSource(web.uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		assertEquals("Takbir Raya 2", trackInfo(1));
		assertEquals("Muadzin", infoText(R.id.artist_text));
		assertEquals("2024", infoText(R.id.year_text));

		// A live stream: its SHOUTcast status (through the screen's $16).
		web.type = AudioItem.TrackType.STREAM;
		web.uri = url("/stream");
		String eol = System.lineSeparator();
		assertEquals("Takbir Raya 2" + eol + eol + "Allahu Akbar", trackInfo(1));
		assertTrue(infoText(R.id.shoutcast_text).contains(act().getString(R.string.metadata_bitrate, 128)));
		assertNull(infoText(R.id.artist_text));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (int group = 1; group <= 3; group++) {
			select(1, group);
		}
		List<Intent> sets = started(SetRingtoneService.class.getName());
		assertEquals(3, sets.size());
		int[] types = {1, 2, 4};
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], sets.get(i).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
			AudioItem item = sets.get(i).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
			assertEquals("audio" + nn + "/takbir_2.wav", item.uri);
		}
		adapter().getItem(1).type = AudioItem.TrackType.STREAM;
		select(1, 2);
		assertEquals(act().getString(R.string.unable_to_set_live_stream, act().getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(3, started(SetRingtoneService.class.getName()).size());
	}

	@Test
	public void sharesThePlayingTrackAndARow() {
		act().onOptionsItemSelected(option(R.id.share));
		Intent send = shadowOf(act()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act().getString(R.string.listening_to, "Takbir Raya 1"), send.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem web = adapter().getItem(1);
		web.uri = url("/takbir.wav");
		select(1, 4);
		assertEquals(act().getString(R.string.listening_to, "Takbir Raya 2 " + web.uri),
				shadowOf(act()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesAndALaterStartLoadsTheSave() throws Exception {
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		runUntil(() -> MenuItemCompat.getActionView(refresh) == null
				&& "SAVED".equals(app.getSharedPreferences(P + "Audio" + nn + ".PlaylistManager", 0).getString("STATUS", "")));
		assertEquals(2, started(P + "Audio" + nn + ".PlaylistManager.action.EXPAND").size());
		assertEquals(2, adapter().getItemCount());

		started.clear();
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(type).setup();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 2);
		assertEquals(86400000L, started(P + "Audio" + nn + ".PlaylistManager.action.LOAD").get(0)
				.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		assertTrue(started(P + "Audio" + nn + ".PlaylistManager.action.EXPAND").isEmpty());
	}

	@Test
	public void cacheGroupsAreOfferedWhereTheyActAndTheRowsFollowTheCache() throws Exception {
		AudioItem web = adapter().getItem(1);
		web.type = AudioItem.TrackType.URL;
		web.uri = url("/takbir.wav");
		assertNull(contextItem(0, 11));
		assertNull(contextItem(1, 19));
		int[] refreshes = {0};
		adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		select(1, 12);
		runUntil(() -> cache().isCached(web.uri));
		assertTrue(refreshes[0] > 0);
		assertNull(contextItem(1, 11));
		select(1, 19);
		runUntil(() -> !cache().isCached(web.uri));

		gate = new CountDownLatch(1);
		select(1, 11);
		runUntil(() -> contextItem(1, 13) != null);
		select(1, 13);
		dispatch();
		gate.countDown();
		runUntil(() -> cache().getStatus(web.uri) == CacheItem.CacheState.CANCELLED);

		// Pause, stop and reset position on the row the service plays; play now on another.
		assertNull(contextItem(1, 16));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		select(0, 18);
		runUntil(() -> audio().getCurrentPosition() < 1000);
		select(0, 16);
		runUntil(() -> audio().isPaused());
		select(0, 17);
		runUntil(() -> audio().isStopped());
		select(1, 14);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
	}
}
