package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio307320 started as the app starts it (an ActivityController), with AudioService and
 * AudioCacheService bound for real. The test plays the system's part: every service the screen
 * starts is run, and the stream, URL and cached tracks are served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307320Test {

	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> started = new ArrayList<>();
	private final AtomicInteger statusHits = new AtomicInteger();
	private volatile boolean badStatus;
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;
	private ActivityController<Audio307320> screen;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean status = ex.getRequestURI().getPath().equals("/7.html");
			byte[] body = status ? "<html><body>3,1,9,100,5,128,Takbir Song</body></html>".getBytes() : new byte[40000];
			statusHits.addAndGet(status ? 1 : 0);
			ex.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
			ex.sendResponseHeaders(status && badStatus ? 404 : 200, status && badStatus ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, 0, status && badStatus ? 0 : body.length / 2);
				out.flush();
				gate.await(5, TimeUnit.SECONDS);
				out.write(body, body.length / 2, status && badStatus ? 0 : body.length - body.length / 2);
			} catch (InterruptedException ignored) {
			}
		});
		server.start();
		// Binding hands over the running services' binders: AudioService for the screen's START and
		// PLAY intents, AudioCacheService for its plain intent.
		for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
			services.put(type.getName(), Robolectric.buildService(type).create());
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio().onBind(null));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache().onBind(null));
		screen = Robolectric.buildActivity(Audio307320.class).setup();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 5 && audio().isPlaying());
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
	}

	// ---- the system's part -------------------------------------------------------------------

	/**
	 * Runs each service the app started. SetRingtoneService is only recorded, and the cache's bind
	 * intent, which Robolectric also lists as started, is skipped.
	 */
	private void dispatch() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (!name.equals(SetRingtoneService.class.getName()) && !intent.filterEquals(new Intent(app, AudioCacheService.class))) {
				services.computeIfAbsent(name, Audio307320Test::build).withIntent(intent).startCommand(0, started.size());
			}
		}
	}

	private static ServiceController<? extends Service> build(String className) {
		try {
			return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			dispatch();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	private List<Intent> started(String action) {
		dispatch();
		List<Intent> found = new ArrayList<>();
		for (Intent intent : started) {
			if (action.equals(intent.getAction()) || intent.getComponent().getClassName().equals(action)) {
				found.add(intent);
			}
		}
		return found;
	}

	// ---- the screen --------------------------------------------------------------------------

	private Audio307320 act() {
		return screen.get();
	}

	private AudioService audio() {
		return (AudioService) services.get(AudioService.class.getName()).get();
	}

	private AudioCacheService cache() {
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	private TrackListAdapter adapter() {
		return (TrackListAdapter) ((RecyclerView) act().findViewById(R.id.recycler)).getAdapter();
	}

	private View view(int id) {
		return act().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View row(int position) {
		View root = act().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 2000);
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's long-press menu, as the window builds it; null when the group is not offered. */
	private MenuItem contextItem(int position, int group) {
		try {
			Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(act());
			row(position).createContextMenu((ContextMenu) menu);
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getGroupId() == group) {
					return menu.getItem(i);
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void select(int position, int group) {
		assertTrue(act().onContextItemSelected(contextItem(position, group)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MenuItem option(int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
	}

	private void click(int id) {
		assertTrue(view(id).performClick());
	}

	private AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/**
	 * Presses a dialog button. Robolectric's showDialog prepares a managed dialog only when it
	 * creates it, so the closed track-info dialog is removed to be prepared again, as Android does.
	 */
	private void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		act().removeDialog(2);
	}

	private void setCanWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// ---- jobs --------------------------------------------------------------------------------

	@Test
	public void opensWithItsTracksListedAndTheControlsShowing() {
		assertEquals(act().getString(R.string.Audio307320_activity_title), act().getSupportActionBar().getTitle());
		AudioItem first = adapter().getItem(0);
		assertEquals(first.title, ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("Takbir Live", ((TextView) row(4).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.music_controls).getVisibility());
		for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		// A fresh start plays the first track, so the pause button shows with its title.
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(first.title, text(R.id.track_title));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void tappingARowPlaysItAndMovesTheTitleAndTime() throws Exception {
		row(1).performClick();
		AudioItem second = adapter().getItem(1);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == second);
		assertEquals(second.title, text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("0:00", text(R.id.time_current));
		boolean broadcast = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcast |= intent.getAction().equals(P + "broadcast.STATE_CHANGED")
					&& "Playing".equals(intent.getStringExtra(P + "extra.STATE"));
		}
		assertTrue(broadcast);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
	}

	@Test
	public void pauseNextPreviousSeekAndStopDriveTheService() throws Exception {
		click(R.id.pause);
		runUntil(() -> audio().isPaused() && view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		click(R.id.next);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		click(R.id.prev);
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(0));
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		runUntil(() -> audio().getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));
		act().onOptionsItemSelected(option(R.id.stop));
		runUntil(() -> audio().isStopped() && view(R.id.play).getVisibility() == View.VISIBLE);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatIndicatorsToggleAndSurviveRecreation() throws Exception {
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		ImageView play = (ImageView) view(R.id.play);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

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
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(act().isFinishing());
	}

	@Test
	public void preferencesItemOpensThePreferencesScreen() {
		MenuItem preferences = option(R.id.options_menu_preferences);
		assertEquals(act().getString(R.string.options_menu_preferences), preferences.getTitle().toString());
		assertTrue(act().onOptionsItemSelected(preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(act()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheStreamAssetAndUrlDetails() throws Exception {
		adapter().getItem(4).uri = url("/stream");
		select(4, 6);
		runUntil(() -> infoDialog() != null);
		AlertDialog dialog = infoDialog();
		assertEquals("Takbir Live" + System.lineSeparator() + System.lineSeparator() + "Takbir Song",
				((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
				.contains(act().getString(R.string.metadata_bitrate, 128)));
		answer(DialogInterface.BUTTON_POSITIVE);

		AudioItem asset = adapter().getItem(0);
		select(0, 6);
		runUntil(() -> infoDialog() != null);
		assertEquals(asset.title, ((TextView) infoDialog().findViewById(R.id.title_text)).getText().toString());
		assertEquals(asset.description, ((TextView) infoDialog().findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
		answer(DialogInterface.BUTTON_POSITIVE);

		AudioItem web = adapter().getItem(3);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web.uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muadzin");
		select(3, 6);
		runUntil(() -> infoDialog() != null);
		TextView artist = (TextView) infoDialog().findViewById(R.id.artist_text);
		assertEquals("Muadzin", artist.getText().toString());
		assertEquals(View.VISIBLE, artist.getVisibility());
	}

	@Test
	public void aFailingStreamIsAskedOnce() throws Exception {
		badStatus = true;
		adapter().getItem(4).uri = url("/stream");
		for (int i = 0; i < 2; i++) {
			select(4, 6);
			runUntil(() -> infoDialog() != null);
			assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(1, statusHits.get());
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() {
		shadowOf(app).grantPermissions(WRITE);
		for (int group = 1; group <= 3; group++) {
			select(0, group);
		}
		List<Intent> sets = started(SetRingtoneService.class.getName());
		assertEquals(3, sets.size());
		int[] types = {1, 2, 4};
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], sets.get(i).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
			AudioItem item = sets.get(i).getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
			assertEquals(adapter().getItem(0).uri, item.uri);
		}
	}

	// ---- rules the jobs rest on ----------------------------------------------------------------

	@Test
	public void writeSettingsAndStorageAreAskedBeforeASoundIsSet() {
		setCanWriteSettings(false);
		select(0, 1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(act()).getNextStartedActivity());

		select(0, 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(act()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		setCanWriteSettings(true);
		shadowOf(act()).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(act()).getLastRequestedPermission().requestCode);
		assertTrue(started(SetRingtoneService.class.getName()).isEmpty());
		shadowOf(app).grantPermissions(WRITE);
		act().onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(2, started(SetRingtoneService.class.getName()).get(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// Storage refused before: the rationale is shown first, then the request is made.
		shadowOf(app).denyPermissions(WRITE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		select(0, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(act()).getLastRequestedPermission().requestCode);
	}

	@Test
	public void aLiveStreamIsRefusedAsASoundAndNoPhoneHidesTheRingtone() {
		shadowOf(app).grantPermissions(WRITE);
		select(4, 3);
		assertEquals(act().getString(R.string.unable_to_set_live_stream, act().getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(started(SetRingtoneService.class.getName()).isEmpty());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(0, 1));
		assertNotNull(contextItem(0, 2));
	}

	@Test
	public void sharesThePlayingTrackFromTheMenuAndARowFromItsMenu() {
		act().onOptionsItemSelected(option(R.id.share));
		Intent send = shadowOf(act()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(act().getString(R.string.listening_to, adapter().getItem(0).title), send.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem web = adapter().getItem(3);
		select(3, 4);
		assertEquals(act().getString(R.string.listening_to, web.title + " " + web.uri),
				shadowOf(act()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAndSavesWithAProgressViewAndALaterStartLoadsTheSave() throws Exception {
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		runUntil(() -> MenuItemCompat.getActionView(refresh) == null
				&& Audio307320_PlaylistManager.readStatus(act()) == PlaylistStatus.SAVED);
		Intent expand = started(P + "Audio307320.PlaylistManager.action.EXPAND").get(1);
		assertTrue(expand.getBooleanExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		assertEquals(5, adapter().getItemCount());

		started.clear();
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio307320.class).setup();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 5);
		assertEquals(86400000L, started(P + "Audio307320.PlaylistManager.action.LOAD").get(0)
				.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		assertTrue(started(P + "Audio307320.PlaylistManager.action.EXPAND").isEmpty());
	}

	@Test
	public void onlyAnExpandErrorTakesTheProgressViewDown() {
		MenuItem refresh = option(R.id.refresh);
		act().onOptionsItemSelected(refresh);
		for (String status : new String[] {"ERROR_SAVING", "ERROR_EXPANDING"}) {
			assertNotNull(MenuItemCompat.getActionView(refresh));
			app.sendBroadcast(new Intent(P + "Audio307320.PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(P + "PlaylistManager.extra.STATUS", status));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(MenuItemCompat.getActionView(refresh));
	}

	@Test
	public void cacheGroupsAreOfferedWhereTheyActAndTheRowsFollowTheCache() throws Exception {
		AudioItem web = adapter().getItem(3);
		web.uri = url("/takbir.wav");
		assertNotNull(contextItem(3, 11));
		assertNull(contextItem(3, 19));
		assertNull(contextItem(0, 12));
		int[] refreshes = {0};
		adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		select(3, 12);
		runUntil(() -> cache().isCached(web.uri));
		assertTrue(refreshes[0] > 0);
		assertNull(contextItem(3, 12));
		select(3, 19);
		runUntil(() -> !cache().isCached(web.uri));

		gate = new CountDownLatch(1);
		select(3, 11);
		runUntil(() -> contextItem(3, 13) != null);
		select(3, 13);
		dispatch();
		gate.countDown();
		runUntil(() -> cache().getStatus(web.uri) == CacheItem.CacheState.CANCELLED);

		// Pause, stop and reset position act on the row the service plays.
		assertNull(contextItem(1, 16));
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
	public void theSyncTaskMarksACachedTrackWithoutItsFileUnplayableOnConnect() throws Exception {
		String uri = adapter().getItem(3).uri;
		cache().setFilePath(uri, app.getFilesDir() + "/gone.wav");
		cache().setPlayable(uri, true);
		screen.pause().stop();
		screen.restart().start().resume();
		runUntil(() -> !cache().getItem(uri).playable);
		assertFalse(cache().isCached(uri));
	}
}
