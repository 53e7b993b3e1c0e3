package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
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
 * Runs one playlist screen as the app starts it, with AudioService and AudioCacheService bound for
 * real. The rig plays the system's part: every service the screen starts is run, and stream, URL
 * and download requests are answered from 127.0.0.1 (/7.html is a SHOUTcast status page).
 */
abstract class PlaylistScreenRig<T extends AppCompatActivity> {

	static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	final List<Intent> started = new ArrayList<>();
	final AtomicInteger statusHits = new AtomicInteger();
	volatile boolean badStatus;
	volatile CountDownLatch gate = new CountDownLatch(0);
	HttpServer server;
	ActivityController<T> screen;
	private final Class<T> type;
	private final String nn;

	PlaylistScreenRig(Class<T> type) {
		this.type = type;
		this.nn = type.getSimpleName().substring(5);
	}

	@Before
	public void startScreen() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean status = ex.getRequestURI().getPath().equals("/7.html");
			boolean bad = status && badStatus;
			byte[] body = status ? "<html><body>3,1,9,100,5,128,Takbir Song</body></html>".getBytes() : new byte[40000];
			statusHits.addAndGet(status ? 1 : 0);
			ex.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
			ex.sendResponseHeaders(bad ? 404 : 200, bad ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, 0, bad ? 0 : body.length / 2);
				out.flush();
				gate.await(5, TimeUnit.SECONDS);
				out.write(body, body.length / 2, bad ? 0 : body.length - body.length / 2);
			} catch (InterruptedException ignored) {
			}
		});
		server.start();
		for (Class<? extends Service> kind : Arrays.asList(AudioCacheService.class, AudioService.class)) {
			services.put(kind.getName(), Robolectric.buildService(kind));
		}
		// The player is bound with its START (or PLAY) intent, the cache with a plain one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache().onBind(null));
		services.values().forEach(ServiceController::create);
		screen = Robolectric.buildActivity(type).setup();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 2 && audio().isPlaying());
	}

	@After
	public void stopServer() {
		gate.countDown();
		server.stop(0);
	}

	/**
	 * Runs each service the app started (SetRingtoneService is only recorded). Robolectric lists
	 * bind intents too: AudioService's bind of the cache, without an action, starts nothing.
	 */
	void dispatch() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (!name.equals(SetRingtoneService.class.getName())
					&& !(intent.getAction() == null && name.equals(AudioCacheService.class.getName()))) {
				services.computeIfAbsent(name, PlaylistScreenRig::build).withIntent(intent).startCommand(0, started.size());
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

	void runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			dispatch();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	List<Intent> started(String actionOrClass) {
		dispatch();
		List<Intent> found = new ArrayList<>();
		for (Intent intent : started) {
			if (actionOrClass.equals(intent.getAction()) || intent.getComponent().getClassName().equals(actionOrClass)) {
				found.add(intent);
			}
		}
		return found;
	}

	T act() {
		return screen.get();
	}

	AudioService audio() {
		return (AudioService) services.get(AudioService.class.getName()).get();
	}

	AudioCacheService cache() {
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	TrackListAdapter adapter() {
		return (TrackListAdapter) ((RecyclerView) act().findViewById(R.id.recycler)).getAdapter();
	}

	View view(int id) {
		return act().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	View row(int position) {
		View root = act().getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 2000);
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's long-press menu, as the window builds it. */
	Menu contextMenu(int position) {
		try {
			Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(act());
			if (position >= 0) {
				row(position).createContextMenu((ContextMenu) menu);
			}
			return menu;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The row's menu item of that group, or null when the group is not offered. */
	MenuItem contextItem(int position, int group) {
		Menu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void select(int position, int group) {
		assertTrue(act().onContextItemSelected(contextItem(position, group)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a group's item for a row even where the menu does not offer it. */
	void force(int position, int group) {
		assertTrue(act().onContextItemSelected(contextMenu(-1).add(group, position, 0, "forced")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	MenuItem option(int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
	}

	void click(int id) {
		assertTrue(view(id).performClick());
	}

	AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	String infoText(int id) {
		View field = infoDialog().findViewById(id);
		return field.getVisibility() == View.VISIBLE ? ((TextView) field).getText().toString() : null;
	}

	/**
	 * Opens the row's track info and waits for the info dialog; returns its title. Android prepares
	 * a managed dialog on every showDialog, Robolectric only when it creates it: the info dialog is
	 * closed with OK and removed, so that the next show prepares it again.
	 */
	String trackInfo(int position) throws InterruptedException {
		if (infoDialog() != null) {
			infoDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			act().removeDialog(2);
		}
		select(position, 6);
		runUntil(() -> infoDialog() != null);
		return infoText(R.id.title_text);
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
		assertEquals("Takbir Raya 2" + eol + eol + "Takbir Song", trackInfo(1));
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

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
