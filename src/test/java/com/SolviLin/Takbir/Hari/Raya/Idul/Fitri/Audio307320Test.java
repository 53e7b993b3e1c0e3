/*
 * Drives the Audio307320 screen end to end under Robolectric. Each test acts through row taps,
 * context-menu groups chosen by select, options items, dialog answers and broadcasts. It then
 * waits with runUntil for the audio service, the cache or the playlist manager to reach the
 * awaited state. Started intents are recorded and read back through started. Order inside a test
 * matters: permissions, stubbed metadata, uris and the gate latch are set before the action that
 * needs them.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio307320 started as the app starts it, run through {@link PlaylistScreenHarness}: its URL and
 * live-stream rows are served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307320Test extends PlaylistScreenHarness<Audio307320> {

	/**
	 * Granted before any step that must reach SetRingtoneService, since the screen asks for this
	 * permission before starting the service.
	 */
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public Audio307320Test() {
		super(Audio307320.class);
	}

	@Before
	public void startScreen() throws Exception {
		// Every test starts from an opened screen; the recreation tests later wait for the same
		// five rows to reappear.
		openWith(5);
	}

	// ---- jobs --------------------------------------------------------------------------------

	@Test
	public void opensWithItsTracksListedAndTheControlsShowing() {
		assertEquals(act().getString(R.string.Audio307320_activity_title), act().getSupportActionBar().getTitle());
		AudioItem first = adapter().getItem(0);
		assertEquals(first.title, ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
		// Row 4 is the live stream; later tests point its uri at the local /stream path.
		assertEquals("Takbir Live", ((TextView) row(4).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.music_controls).getVisibility());
		for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		// A fresh start plays the first track, so the pause button shows with its title.
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(first.title, text(R.id.track_title));
		// The row indicator follows the service: the first row shows its icon because that track
		// is already Preparing or Playing.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void tappingARowPlaysItAndMovesTheTitleAndTime() throws Exception {
		row(1).performClick();
		AudioItem second = adapter().getItem(1);
		// A tap only sends a request, so the test waits until the service plays that exact item,
		// compared by identity.
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == second);
		assertEquals(second.title, text(R.id.track_title));
		// TimeFormatter shows 1:00 for any track length from 60000 to 60999 ms.
		assertEquals("1:00", text(R.id.time_total));
		// Three seconds of main-looper time let the progress updates run, so the current time has
		// moved off 0:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("0:00", text(R.id.time_current));
		boolean broadcast = false;
		// Any one STATE_CHANGED broadcast whose state extra is Playing satisfies the check; all
		// other broadcasts are ignored.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcast |= intent.getAction().equals(P + "broadcast.STATE_CHANGED")
					&& "Playing".equals(intent.getStringExtra(P + "extra.STATE"));
		}
		assertTrue(broadcast);
		// Only the current index carries an icon, so it has moved from row 0 to row 1.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void aFreshStartLeavesTheTrackTheServicePlays() throws Exception {
		// Starting afresh while index 1 plays must keep index 1's title instead of going back to
		// the first track.
		assertEquals(adapter().getItem(1).title, playRow2AndStartAfresh());
	}

	@Test
	public void pauseNextPreviousSeekAndStopDriveTheService() throws Exception {
		click(R.id.pause);
		// Both conditions are awaited: the service being paused and the screen showing the play
		// button.
		runUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		click(R.id.next);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		click(R.id.prev);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(0));
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		// Calling the listener with fromUser true mimics a drag to 30000 ms, which TimeFormatter
		// shows as 0:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		runUntil(() -> audio().getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));
		act().onOptionsItemSelected(option(R.id.stop));
		// Stop leaves the play button showing and puts the current time back to 0:00.
		runUntil(() -> audio().isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatIndicatorsToggleAndSurviveRecreation() throws Exception {
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		ImageView play = (ImageView) view(R.id.play);
		// Inactive indicators are tinted differently from the play button, and active ones share
		// its colour filter, so comparing filters reads each mode.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		// One repeat tap from the starting mode gives ONE_TRACK and the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

		// After recreation the new screen reads both modes back: the indicators match and the
		// playlist keeps SHUFFLE.
		screen.recreate();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 5);
		assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
	}

	@Test
	public void upReturnsHome() {
		shadowOf(act()).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(act()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Up starts HomeActivity with CLEAR_TOP and finishes this screen.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(act().isFinishing());
	}

	@Test
	public void preferencesItemOpensThePreferencesScreen() {
		MenuItem preferences = option(R.id.options_menu_preferences);
		assertEquals(act().getString(R.string.options_menu_preferences), preferences.getTitle().toString());
		// The options item is handled and starts PodcastPreferences.
		assertTrue(act().onOptionsItemSelected(preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(act()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheStreamAssetAndUrlDetails() throws Exception {
		// Pointing the live row at /stream sends its status request to the local server, which
		// answers with a 128 kbps status line titled Allahu Akbar.
		adapter().getItem(4).uri = url("/stream");
		select(4, 6);
		runUntil(() -> infoDialog() != null);
		AlertDialog dialog = infoDialog();
		// The dialog title joins the row title and the stream's song title with a blank line
		// between them, built from the platform line separator.
		assertEquals("Takbir Live" + System.lineSeparator() + System.lineSeparator() + "Allahu Akbar",
				((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
				.contains(act().getString(R.string.metadata_bitrate, 128)));
		answer(DialogInterface.BUTTON_POSITIVE);

		AudioItem asset = adapter().getItem(0);
		select(0, 6);
		runUntil(() -> infoDialog() != null);
		assertEquals(asset.title, ((TextView) infoDialog().findViewById(R.id.title_text)).getText().toString());
		assertEquals(asset.description, ((TextView) infoDialog().findViewById(R.id.description_text)).getText().toString());
		// A row that is not a stream gets no status section.
		assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
		answer(DialogInterface.BUTTON_POSITIVE);

		AudioItem web = adapter().getItem(3);
		// The shadow retriever answers only for a data source equal to the one UrlInfoTask sets,
		// which is the same uri with an empty header map, so both must match.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
		select(3, 6);
		runUntil(() -> infoDialog() != null);
		TextView artist = (TextView) infoDialog().findViewById(R.id.artist_text);
		assertEquals("Muadzin", artist.getText().toString());
		assertEquals(View.VISIBLE, artist.getVisibility());
	}

	@Test
	public void aLookUpPendingOverARotationStartsAgainWhileTheListLoads() throws Exception {
		// A look-up begun before a rotation is started again on the new screen while the list
		// reloads, and it ends on the first row's title.
		assertEquals(adapter().getItem(0).title, lookUpRow1OverARotation());
	}

	@Test
	public void aFailingStreamIsAskedOnce() throws Exception {
		// badStatus makes the status request fail, and the second opening of the dialog reuses
		// that failure.
		badStatus = true;
		adapter().getItem(4).uri = url("/stream");
		for (int i = 0; i < 2; i++) {
			select(4, 6);
			runUntil(() -> infoDialog() != null);
			assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		// Two openings of the dialog make only one request to the local server.
		assertEquals(1, statusHits.get());
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		shadowOf(app).grantPermissions(WRITE);
		// Groups 1 to 3 each start SetRingtoneService once, in order.
		for (int group = 1; group <= 3; group++) {
			select(0, group);
		}
		List<Intent> sets = started(SetRingtoneService.class.getName());
		assertEquals(3, sets.size());
		// These are the RingtoneManager ringtone, notification and alarm type values, matching
		// groups 1, 2 and 3.
		int[] types = {1, 2, 4};
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], sets.get(i).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
			AudioItem item = sets.get(i).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
			// Each request carries the chosen row's item, checked through its uri.
			assertEquals(adapter().getItem(0).uri, item.uri);
		}
	}

	// ---- rules the jobs rest on ----------------------------------------------------------------

	@Test
	public void writeSettingsAndStorageAreAskedBeforeASoundIsSet() {
		// Without write-settings access, a dialog comes first; declining it starts nothing.
		setCanWriteSettings(false);
		select(0, 1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(act()).getNextStartedActivity());

		// Accepting opens the system write-settings screen for this package.
		select(0, 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(act()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		setCanWriteSettings(true);
		shadowOf(act()).receiveResult(settings, Activity.RESULT_OK, null);
		// Returning from settings with access granted moves on to the storage request, whose code
		// equals the chosen group: 2 here and 3 below.
		assertEquals(2, shadowOf(act()).getLastRequestedPermission().requestCode);
		// Nothing starts until storage is granted.
		assertTrue(started(SetRingtoneService.class.getName()).isEmpty());
		shadowOf(app).grantPermissions(WRITE);
		// The grant with code 2 resumes the same group and starts the service with type 2.
		act().onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(2, started(SetRingtoneService.class.getName()).get(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// Storage refused before: the rationale is shown first, then the request is made.
		shadowOf(app).denyPermissions(WRITE);
		// With a rationale due, the explanation dialog shows first, and accepting it makes the
		// request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		select(0, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(act()).getLastRequestedPermission().requestCode);
	}

	@Test
	public void aLiveStreamIsRefusedAsASoundAndNoPhoneHidesTheRingtone() {
		shadowOf(app).grantPermissions(WRITE);
		// A live stream is refused before any permission step, with a toast naming the sound type,
		// here the alarm sound.
		select(4, 3);
		assertEquals(act().getString(R.string.unable_to_set_live_stream, act().getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(started(SetRingtoneService.class.getName()).isEmpty());
		// With no phone, group 1 is not offered on the row while group 2 still is.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(0, 1));
		assertNotNull(contextItem(0, 2));
	}

	@Test
	public void sharesThePlayingTrackFromTheMenuAndARowFromItsMenu() {
		// The options share sends the playing track's title, which at start is row 0's.
		act().onOptionsItemSelected(option(R.id.share));
		Intent send = shadowOf(act()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act().getString(R.string.listening_to, adapter().getItem(0).title), send.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem web = adapter().getItem(3);
		select(3, 4);
		// A URL row's share appends its uri to the title, separated by a space.
		assertEquals(act().getString(R.string.listening_to, web.title + " " + web.uri),
				shadowOf(act()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesWithAProgressViewAndALaterStartLoadsTheSave() throws Exception {
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		// The action view is set while the refresh runs; the view being cleared together with a
		// SAVED status marks the end.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		runUntil(() -> MenuItemCompat.getActionView(refresh) == null
				&& Audio307320_PlaylistManager.readStatus(act()) == PlaylistStatus.SAVED);
		// The second recorded EXPAND carries SAVE_AFTER_EXPANDING, so expanding goes on into
		// saving.
		Intent expand = started(P + "Audio307320.PlaylistManager.action.EXPAND").get(1);
		assertTrue(expand.getBooleanExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		assertEquals(5, adapter().getItemCount());

		started.clear();
		// Destroying the screen and building a new one starts from scratch; only what the manager
		// saved survives.
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio307320.class).setup();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 5);
		// The later start loads with a maximum age of 86400000 ms, which is 24 hours, and starts
		// no EXPAND.
		assertEquals(86400000L, started(P + "Audio307320.PlaylistManager.action.LOAD").get(0)
				.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		assertTrue(started(P + "Audio307320.PlaylistManager.action.EXPAND").isEmpty());
	}

	@Test
	public void onlyAnExpandErrorTakesTheProgressViewDown() {
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		// ERROR_SAVING leaves the progress view in place; only ERROR_EXPANDING removes it.
		for (String status : new String[] {"ERROR_SAVING", "ERROR_EXPANDING"}) {
			assertNotNull(MenuItemCompat.getActionView(refresh));
			app.sendBroadcast(new Intent(P + "Audio307320.PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(P + "PlaylistManager.extra.STATUS", status));
			// Idling the main looper lets the screen's receiver handle the broadcast before the
			// next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void cacheGroupsAreOfferedWhereTheyActAndTheRowsFollowTheCache() throws Exception {
		AudioItem web = adapter().getItem(3);
		web.uri = url("/takbir.wav");
		// Which groups the menu offers depends on the row and its cache state: 11 for an uncached
		// URL row, 19 only once the track is cached, and 12 never on the asset row.
		assertNotNull(contextItem(3, 11));
		assertNull(contextItem(3, 19));
		assertNull(contextItem(0, 12));
		select(3, 12);
		// Group 12 caches the track, after which it is no longer offered; group 19 then removes
		// the track again.
		runUntil(() -> cache().isCached(web.uri));
		assertNull(contextItem(3, 12));
		select(3, 19);
		runUntil(() -> !cache().isCached(web.uri));

		// The gate holds the download open so that group 13 is offered and chosen part-way
		// through; releasing the gate afterwards lets the transfer end as CANCELLED.
		gate = new CountDownLatch(1);
		select(3, 11);
		runUntil(() -> contextItem(3, 13) != null);
		select(3, 13);
		dispatch();
		gate.countDown();
		runUntil(() -> cache().getStatus(web.uri) == CacheItem.CacheState.CANCELLED);

		// Pause, stop and reset position act on the row the service plays.
		assertNull(contextItem(1, 16));
		// Group 18 brings the position under one second, then 16 pauses and 17 stops the track on
		// row 0, the one the service plays. Group 14 on row 2 then starts that row.
		select(0, 18);
		runUntil(() -> audio().getCurrentPosition() < 1000);
		select(0, 16);
		runUntil(() -> audio().isPaused());
		select(0, 17);
		runUntil(() -> audio().isStopped());
		select(2, 14);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(2));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception {
		AudioItem web = adapter().getItem(3);
		web.uri = url("/takbir.wav");
		select(3, 11);
		runUntil(() -> audio().getCurrentItem() == web && audio().isPlaying());
		// The track is cached and played from its file, so the service is not streaming it.
		assertTrue(cache().isCached(web.uri));
		assertFalse("it plays from the cached file", audio().isStreaming());
	}

	@Test
	public void theSyncTaskMarksACachedTrackWithoutItsFileUnplayableOnConnect() throws Exception {
		String uri = adapter().getItem(3).uri;
		// No step creates gone.wav, so the entry claims a playable file that does not exist.
		cache().setFilePath(uri, app.getFilesDir() + "/gone.wav");
		cache().setPlayable(uri, true);
		screen.pause().stop();
		// Stopping and restarting the screen connects again and runs the sync, which clears the
		// playable flag and the cached mark.
		screen.restart().start().resume();
		runUntil(() -> !cache().getItem(uri).playable);
		assertFalse(cache().isCached(uri));
	}
}
