/*
 * Shared JUnit tests for every playlist screen: a subclass passes the screen class, its row count
 * and its set, and each test below runs once per subclass against a newly opened screen. The
 * harness base class supplies the activity, adapter, audio and cache services, the list of started
 * intents and runUntil polling. This rig drives the screen and checks the results. Playback and
 * caching are asynchronous, so a click is usually followed by runUntil on the state the service
 * should reach before the next step.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of a playlist screen of asset tracks, one test each, run through
 * {@link PlaylistScreenHarness}: each screen's test class names the screen, how many tracks it
 * lists and the set in their names ("Takbir Raya " + set + n). Its last row is turned into a web
 * track or a live stream served by the harness.
 */
abstract class PlaylistScreenRig<T extends AppCompatActivity> extends PlaylistScreenHarness<T> {

	/**
	 * The screen's number part is the class's simple name minus its first five characters, so
	 * Audio307320 gives "307320". Tests rebuild names as "Audio" + nn for resources and
	 * preferences and as "audio" + nn for the asset folder, so a screen class must carry that
	 * five-letter prefix.
	 */
	final String nn;
	/**
	 * This is the row count the screen must list. The last row is at index tracks - 1, which
	 * webTrack and several tests rely on.
	 */
	final int tracks;
	private final String set;

	PlaylistScreenRig(Class<T> type, int tracks, String set) {
		super(type);
		this.nn = type.getSimpleName().substring(5);
		this.tracks = tracks;
		this.set = set;
	}

	/**
	 * This runs before each test, so every test starts on an open screen, and the first test
	 * expects row 0 to be playing already.
	 */
	@Before
	public void startScreen() throws Exception {
		openWith(tracks);
	}

	/**
	 * Row titles count from 1 while rows count from 0: with set "B", track(2) is "Takbir Raya B2",
	 * the title of row 1.
	 */
	String track(int n) {
		return "Takbir Raya " + set + n;
	}

	/** The description of the screen's asset tracks. */
	String description() {
		return "Takbir Hari Raya Idul Fitri";
	}

	/** The screen's showingTrackInfo flag. */
	boolean showingTrackInfo() throws ReflectiveOperationException {
		// getDeclaredField looks only at the screen class and not its superclasses, so the field
		// must be declared on the screen class itself.
		return type.getDeclaredField("showingTrackInfo").getBoolean(act());
	}

	/** The actions the screen sent its playlist manager, in order. */
	List<String> managerActions() {
		// This keeps only intents to a component whose class name ends in _PlaylistManager. It
		// cuts each action after its last dot, so "….PlaylistManager.action.EXPAND" becomes
		// "EXPAND", in the order the intents were started.
		List<String> actions = new ArrayList<>();
		for (Intent intent : started) {
			if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return actions;
	}

	/** Turns the last row into a web track (or a live stream) served by the harness. */
	AudioItem webTrack(AudioItem.TrackType kind) {
		// The adapter's own item is changed in place, so the screen and the service, which compare
		// items with ==, see the new type and URI.
		AudioItem item = adapter().getItem(tracks - 1);
		item.type = kind;
		item.uri = url(kind == AudioItem.TrackType.STREAM ? "/stream" : "/takbir.wav");
		return item;
	}

	// ---- jobs --------------------------------------------------------------------------------

	@Test
	public void opensWithTheExpandedAssetTracksAndPlaysTheFirst() {
		// The title is looked up by name as "Audio" + nn + "_activity_title", so each screen needs
		// its own title resource.
		int title = act().getResources().getIdentifier("Audio" + nn + "_activity_title", "string", app.getPackageName());
		assertEquals(act().getString(title), act().getSupportActionBar().getTitle());
		assertEquals(tracks, adapter().getItemCount());
		assertEquals(track(1), rowTitle(0));
		assertEquals(track(2), rowTitle(1));
		assertEquals(track(tracks), rowTitle(tracks - 1));
		assertTrue(audio().isPlaying());
		// The last row shows that rows are asset paths takbir_1.wav to takbir_<tracks>.wav in the
		// screen's folder, while the service began on row 0.
		assertEquals("audio" + nn + "/takbir_" + tracks + ".wav", adapter().getItem(tracks - 1).uri);
		assertEquals("audio" + nn + "/takbir_1.wav", audio().getCurrentItem().uri);
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(track(1), text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void rowAndControlsDriveTheService() throws Exception {
		// Items are compared with ==, so the service must hold the very AudioItem objects the
		// adapter has. Each control waits for its state before the next one.
		row(1).performClick();
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		assertEquals("1:00", text(R.id.time_total));
		click(R.id.pause);
		runUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		// Starting from row 1, prev goes back to row 0 and next returns to row 1.
		click(R.id.prev);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(0));
		click(R.id.next);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		row(tracks - 1).performClick();
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(tracks - 1));
		assertEquals(track(tracks), audio().getNowPlayingText());
		// Stop comes from the options menu. It leaves the play button showing and resets the
		// elapsed-time label.
		act().onOptionsItemSelected(option(R.id.stop));
		runUntil(() -> audio().isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void aFreshStartLeavesTheTrackTheServicePlays() throws Exception {
		// Opening normally plays track(1), so a rebuilt screen must instead show the track the
		// service is already playing.
		assertEquals(track(2), playRow2AndStartAfresh());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
		ImageView play = (ImageView) view(R.id.play);
		// Turning shuffle on tints its indicator with the play button's color filter.
		click(R.id.indicator_shuffle);
		assertEquals(act().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
		// Each click on the repeat indicator moves to the next mode: the first gives ONE_TRACK and
		// the second ALL_TRACKS, each with its own toast.
		click(R.id.indicator_repeat);
		assertEquals(act().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(act().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		// The options menu sets the modes too, and shows the one in force.
		act().onOptionsItemSelected(option(R.id.repeat_mode_off));
		// Choosing off and then all from the menu leaves the last choice, ALL_TRACKS, in force.
		act().onOptionsItemSelected(option(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		act().onOptionsItemSelected(option(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
		// The check marks are read only after onPrepareOptionsMenu runs, so it is called by hand
		// here.
		act().onPrepareOptionsMenu(optionsMenu());
		assertTrue(option(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoShowsAssetUrlAndStreamDetails() throws Exception {
		// Row 0 is an asset track, so its info has the fixed description and no SHOUTcast text,
		// and asking for it sets showingTrackInfo.
		assertEquals(track(1), trackInfo(0));
		assertEquals(description(), infoText(R.id.description_text));
		assertNull(infoText(R.id.shoutcast_text));
		assertTrue(showingTrackInfo());

		// A URL track: artist, album and year come from its tags (through the screen's track-info callback).
		AudioItem web = webTrack(AudioItem.TrackType.URL);
		// The tags are registered for a DataSource built from the same URI with no headers, so the
		// shadow retriever matches them. They must be in place before trackInfo is asked for.
		DataSource source = DataSource.toDataSource(web.uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		assertEquals(track(tracks), trackInfo(tracks - 1));
		assertEquals("Muadzin", infoText(R.id.artist_text));
		assertEquals("2024", infoText(R.id.year_text));
		assertNull(infoText(R.id.shoutcast_text));

		// A live stream: its SHOUTcast status (through the screen's status-page callback).
		webTrack(AudioItem.TrackType.STREAM);
		// A stream's info is its title, a blank line, then the status page text. The separator
		// comes from System.lineSeparator, so the expected text is built the same way.
		String eol = System.lineSeparator();
		assertEquals(track(tracks) + eol + eol + "Allahu Akbar", trackInfo(tracks - 1));
		assertTrue(infoText(R.id.shoutcast_text).contains(act().getString(R.string.metadata_bitrate, 128)));
		// The artist from the earlier URL track must not remain once the row is a stream.
		assertNull(infoText(R.id.artist_text));
	}

	@Test
	public void aLookUpPendingOverARotationStartsAgainWhileTheListLoads() throws Exception {
		assertEquals(track(1), lookUpRow1OverARotation());
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (int group = 1; group <= 3; group++) {
			// Context-menu groups 1, 2 and 3 on row 1 each start SetRingtoneService once.
			select(1, group);
		}
		List<Intent> sets = started(SetRingtoneService.class.getName());
		assertEquals(3, sets.size());
		// These are the expected RINGTONE_TYPE values per group, RingtoneManager's TYPE_RINGTONE
		// (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
		int[] types = {1, 2, 4};
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], sets.get(i).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
			AudioItem item = sets.get(i).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
			assertEquals("audio" + nn + "/takbir_2.wav", item.uri);
		}
		// Once row 1 is a live stream, group 2 is refused with a toast naming the notification
		// sound, and no fourth start follows.
		adapter().getItem(1).type = AudioItem.TrackType.STREAM;
		select(1, 2);
		assertEquals(act().getString(R.string.unable_to_set_live_stream, act().getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(3, started(SetRingtoneService.class.getName()).size());
	}

	@Test
	public void sharesThePlayingTrackAndARow() {
		// The share from the options menu uses the playing track, row 0 at this point, and sends
		// only its title.
		act().onOptionsItemSelected(option(R.id.share));
		Intent send = shadowOf(act()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act().getString(R.string.listening_to, track(1)), send.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem web = webTrack(AudioItem.TrackType.URL);
		// Group 4 shares a chosen row. For a web track, the text is its title, a space, then its
		// URI.
		select(tracks - 1, 4);
		assertEquals(act().getString(R.string.listening_to, track(tracks) + " " + web.uri),
				shadowOf(act()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesAndALaterStartLoadsTheSave() throws Exception {
		// Opening the screen sends LOAD and then EXPAND to the playlist manager.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions().subList(0, 2));
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		// The wait ends only when the progress action view is cleared and the manager's
		// preferences hold STATUS "SAVED".
		runUntil(() -> MenuItemCompat.getActionView(refresh) == null
				&& "SAVED".equals(app.getSharedPreferences(P + "Audio" + nn + ".PlaylistManager", 0).getString("STATUS", "")));
		List<Intent> expands = started(P + "Audio" + nn + ".PlaylistManager.action.EXPAND");
		assertEquals(2, expands.size());
		// The refresh sends a second EXPAND, carrying the id of the screen's "Audio" + nn +
		// "_track_files" array.
		assertEquals(act().getResources().getIdentifier("Audio" + nn + "_track_files", "array", app.getPackageName()),
				expands.get(1).getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0));
		assertEquals(tracks, adapter().getItemCount());

		// Clearing the list means the checks below see only what the new screen sends.
		started.clear();
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(type).setup();
		runUntil(() -> adapter() != null && adapter().getItemCount() == tracks);
		// The new screen's LOAD accepts a save up to 86400000 ms old, which is one day. With the
		// save present, it sends no EXPAND.
		assertEquals(86400000L, started(P + "Audio" + nn + ".PlaylistManager.action.LOAD").get(0)
				.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		assertTrue(started(P + "Audio" + nn + ".PlaylistManager.action.EXPAND").isEmpty());
		assertEquals(track(2), rowTitle(1));
	}

	@Test
	public void cacheGroupsAreOfferedWhereTheyActAndTheRowsFollowTheCache() throws Exception {
		int last = tracks - 1;
		AudioItem web = webTrack(AudioItem.TrackType.URL);
		// Only the last row is a web track, so group 11 is offered there but not on asset row 0.
		assertNull(contextItem(0, 11));
		assertNotNull(contextItem(last, 11));
		assertNull(contextItem(last, 19));
		// Item 12 caches the track, after which items 11 and 12 are no longer offered. Item 19
		// then removes it from the cache.
		select(last, 12);
		runUntil(() -> cache().isCached(web.uri));
		assertNull(contextItem(last, 11));
		assertNull(contextItem(last, 12));
		select(last, 19);
		runUntil(() -> !cache().isCached(web.uri));

		// Item 13 is offered only after item 11 begins. It is selected and dispatched before this
		// fresh latch is counted down, so the entry must end CANCELLED.
		gate = new CountDownLatch(1);
		select(last, 11);
		runUntil(() -> contextItem(last, 13) != null);
		select(last, 13);
		dispatch();
		gate.countDown();
		runUntil(() -> cache().getStatus(web.uri) == CacheItem.CacheState.CANCELLED);

		// Pause, stop and reset position on the row the service plays; play now on another.
		assertNull(contextItem(1, 16));
		// Item 16 is not offered on row 1, which is not playing. Three seconds of playback put row
		// 0 past 1000 ms, so item 18 can be seen bringing its position back under that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		select(0, 18);
		runUntil(() -> audio().getCurrentPosition() < 1000);
		select(0, 16);
		runUntil(() -> audio().isPaused());
		select(0, 17);
		runUntil(() -> audio().isStopped());
		select(1, 14);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));

		// The sync task runs when the cache connects: a cached track whose file is gone is unplayable.
		cache().setFilePath(web.uri, app.getFilesDir() + "/gone.wav");
		// The entry now points at a file that does not exist while being marked playable, which is
		// what the sync must correct.
		cache().setPlayable(web.uri, true);
		// Stopping and restarting the screen reconnects it to the cache, which runs the sync.
		screen.pause().stop();
		screen.restart().start().resume();
		runUntil(() -> !cache().getItem(web.uri).playable);
	}
}
