package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen, one test each, run as the app joins it under Robolectric (each
 * screen's test class names the screen and the members the checks read): the screen binds the real
 * AudioService and AudioCacheService, and the services it starts are handed to them (its playlist
 * manager runs on its own worker). Robolectric lists bound intents as started too; a bind to the
 * cache service carries no action and is counted in {@link #cacheBinds}. Other started services
 * are kept in {@link #started}.
 */
abstract class PlaylistScreenJobs {
	static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";

	Application app;
	AudioService audio;
	AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	final List<Intent> started = new ArrayList<>();
	final List<String> managerActions = new ArrayList<>();
	int cacheBinds;
	HttpServer server;
	String base;
	volatile int statusCode = 200;
	final AtomicInteger statusRequests = new AtomicInteger();

	private static final String TYPE = P + "SetRingtoneService.RINGTONE_TYPE";

	Activity screen;

	abstract Class<? extends Activity> screenClass();

	/** NN of Audio3073NN. */
	abstract String nn();

	/** The number in the screen's title and track names. */
	abstract String set();

	/** Sets the list as the screen's manager's current list. */
	abstract void setManagerPlaylist(Playlist list);

	abstract AsyncTask<?, ?, ?> trackInfoTask();

	abstract String lastBadUrl();

	abstract AudioItem pendingItem();

	abstract boolean showingTrackInfo();

	String track(int n) {
		return "Takbir Raya " + set() + "." + n;
	}

	/** Hands the list to the screen as its playlist manager does after a load. */
	void handOver(Playlist list) throws Exception {
		setManagerPlaylist(list);
		sendLoaded(nn());
	}

	@Before
	public void bindServices() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, start).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(start));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * A local station: a SHOUTcast v1 status line at /7.html (answering {@link #statusCode}) for
	 * the live stream /live, and a web track /takbir.wav.
	 */
	void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html><body>12,1,40,100,9,128,Allahu Akbar</body></html>".getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/7.html")) {
				statusRequests.incrementAndGet();
				exchange.sendResponseHeaders(statusCode, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Hands the screen its own list of a missing asset, a web track and a live stream, as its
	 * playlist manager does after a load.
	 */
	Playlist ownList(String nn) throws Exception {
		serve();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				"Audio" + nn + "/playlist_790267_647135_" + nn, "Own");
		builder.ownerClassName = P + "Audio" + nn;
		return builder.addTracks(new String[] {"audio" + nn + "/missing.wav", base + "/takbir.wav", base + "/live"},
				new String[] {"Missing", "Web", "Live"}, new String[] {"Gone", "From the web", "On air"},
				new String[] {"asset", "url", "stream"}).build();
	}

	void sendLoaded(String nn) throws Exception {
		Intent loaded = new Intent(P + "Audio" + nn + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		app.sendBroadcast(loaded);
		pump();
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Class<T> screen) throws Exception {
		controller = Robolectric.buildActivity(screen).setup();
		pump();
		return (T) controller.get();
	}

	/** Delivers what the screen started, and the broadcasts that follow, until nothing is left. */
	@SuppressWarnings("unchecked")
	void pump() throws Exception {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				ServiceController<? extends Service> manager = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
				for (int i = 0; i < 500 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
					Thread.sleep(10);
				}
				manager.destroy();
			} else if (name.equals(P + "AudioService")) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(P + "AudioCacheService")) {
				if (intent.getAction() == null) {
					cacheBinds++;
				} else {
					cache.onStartCommand(intent, 0, 1);
				}
			} else {
				started.add(intent);
			}
		}
	}

	/** Waits for a background task of the screen, then lets its result reach the main thread. */
	void await(android.os.AsyncTask<?, ?, ?> task) throws Exception {
		if (task != null) {
			task.get(20, java.util.concurrent.TimeUnit.SECONDS);
		}
		pump();
	}

	RecyclerView list() {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1600);
		return list;
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
	}

	/** The row's context menu as the screen builds it on a long press. */
	ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		return menu;
	}

	List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks the context menu item of the given group on the given row. */
	void choose(int position, int group) throws Exception {
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				controller.get().onContextItemSelected(menu.getItem(i));
				pump();
				return;
			}
		}
		throw new AssertionError("group " + group + " not offered: " + groups(menu));
	}

	Menu optionsMenu() throws Exception {
		pump();
		return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
	}

	MenuItem optionsItem(int id) throws Exception {
		return optionsMenu().findItem(id);
	}

	/**
	 * Robolectric's showDialog prepares a managed dialog only when it creates it, so the info
	 * dialog is removed before the next look-up (Android prepares it on every show).
	 */
	void closeInfo() {
		controller.get().removeDialog(2);
	}

	/** Grants or refuses Settings.System.canWrite. */
	void canWriteSettings(boolean allowed) {
		shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
				android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
				allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
	}

	void click(int id) throws Exception {
		controller.get().findViewById(id).performClick();
		pump();
	}

	String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	Intent lastStarted(String className) {
		for (int i = started.size() - 1; i >= 0; i--) {
			if (started.get(i).getComponent().getClassName().equals(P + className)) {
				return started.get(i);
			}
		}
		return null;
	}

	@Test
	public void listsItsTracksAndPlaysThemFromTheControls() throws Exception {
		screen = open(screenClass());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals(track(1), rowTitle(0));
		assertEquals(track(3), rowTitle(2));
		// A fresh start plays the first track.
		assertTrue(audio.isPlaying());
		assertEquals(track(1), text(R.id.track_title));

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		row(2).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals(track(3), audio.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
		screen = open(screenClass());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		screen.onOptionsItemSelected(optionsItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		screen.onOptionsItemSelected(optionsItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		screen.onPrepareOptionsMenu(optionsMenu());
		assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfAnAssetShowsTheTrack() throws Exception {
		screen = open(screenClass());
		choose(0, 6);
		await(trackInfoTask());
		assertEquals(track(1), dialogText(R.id.title_text));
		assertEquals("Takbir Hari Raya Idul Fitri, set " + set(), dialogText(R.id.description_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertTrue(showingTrackInfo());
	}

	@Test
	public void setsSoundsThroughThePermissionFlows() throws Exception {
		screen = open(screenClass());
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, 1);
		Intent set = lastStarted("SetRingtoneService");
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(TYPE, 0));
		assertEquals("audio" + nn() + "/takbir_2.wav",
				((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

		// Without storage access the request waits for the permission answer.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		started.clear();
		choose(2, 3);
		assertNull(lastStarted("SetRingtoneService"));
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		pump();
		assertEquals(RingtoneManager.TYPE_ALARM, lastStarted("SetRingtoneService").getIntExtra(TYPE, 0));

		// Without the write-settings grant the settings page comes first.
		canWriteSettings(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		started.clear();
		while (shadowOf(screen).getNextStartedActivityForResult() != null) {
			// the permission request's activity
		}
		choose(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertNull(lastStarted("SetRingtoneService"));
		canWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, 0, null);
		pump();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, lastStarted("SetRingtoneService").getIntExtra(TYPE, 0));
	}

	@Test
	public void sharesThePlayingTrackAndARow() throws Exception {
		screen = open(screenClass());
		screen.onOptionsItemSelected(optionsItem(R.id.share));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to " + track(1), send.getStringExtra(Intent.EXTRA_TEXT));
		handOver(ownList(nn()));
		choose(1, 4);
		assertEquals("Listening to Web " + base + "/takbir.wav",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsWithProgressAndAStartLoadsTheSavedList() throws Exception {
		screen = open(screenClass());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions.subList(0, 2));
		MenuItem refresh = optionsItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		managerActions.clear();
		pump();
		assertEquals("EXPAND", managerActions.get(0));
		assertNull(refresh.getActionView());
		assertEquals(3, list().getAdapter().getItemCount());

		// A new start within a day loads the saved list instead of expanding it.
		controller.pause().stop().destroy();
		managerActions.clear();
		screen = open(screenClass());
		assertFalse(managerActions.contains("EXPAND"));
		assertTrue(managerActions.contains("LOAD"));
		assertEquals(track(2), rowTitle(1));
	}

	@Test
	public void offlineCacheIsJoinedWhileStarted() throws Exception {
		screen = open(screenClass());
		String first = "audio" + nn() + "/takbir_1.wav";
		String third = "audio" + nn() + "/takbir_3.wav";
		int[] changes = {0};
		list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		cache.setStatus(third, CacheItem.CacheState.PLAYING);
		pump();
		assertTrue("a status change redraws the rows", changes[0] > 0);

		// Stopped, the screen lets go of the player and the cache; started again, it binds the
		// cache and syncs it on connect.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		int binds = cacheBinds;
		controller.pause().stop();
		assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
		controller.restart().resume();
		for (int i = 0; i < 200 && cache.getStatus(third) != CacheItem.CacheState.STOPPED; i++) {
			Thread.sleep(10);
			pump();
		}
		assertEquals(binds + 1, cacheBinds);
		assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(third));
		assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(first));

		// Play and the played row's pause, stop and reset; no download for an asset.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 15, 16, 17, 18), groups(contextMenu(0)));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 15, 18), groups(contextMenu(1)));
		choose(0, 16);
		assertTrue(audio.isPaused());

		handOver(ownList(nn()));
		String web = base + "/takbir.wav";
		List<Integer> groups = groups(contextMenu(1));
		assertTrue(groups.contains(11) && groups.contains(12) && !groups.contains(13));
		cache.setStatus(web, CacheItem.CacheState.DOWNLOADING);
		pump();
		// S12 in Audio307324: the cancel group cancels the download.
		choose(1, 13);
		Intent cancel = lastStarted("FileDownloader");
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(web, cancel.getStringExtra(P + "extra.FROM_URI"));
		File file = File.createTempFile("takbir", ".wav");
		cache.setFilePath(web, file.getPath());
		cache.setPlayable(web, true);
		assertTrue(groups(contextMenu(1)).contains(19));
	}

	@Test
	public void streamInfoShowsUniqueListenersAndSongAndRemembersAFailedPage() throws Exception {
		screen = open(screenClass());
		handOver(ownList(nn()));
		choose(2, 6);
		await(trackInfoTask());
		String br = System.getProperty("line.separator");
		// S7 in Audio307324: the song title follows the title; the second count is the unique listeners.
		assertEquals("Live" + br + br + "Allahu Akbar", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 current, 9 unique"));

		// S2 (S3 in Audio307356): the stream piece keeps a bad status page, so it is not asked again.
		statusCode = 404;
		closeInfo();
		choose(2, 6);
		await(trackInfoTask());
		assertEquals("Live", dialogText(R.id.title_text));
		assertEquals(base + "/live", lastBadUrl());
		closeInfo();
		choose(2, 6);
		await(trackInfoTask());
		assertEquals(2, statusRequests.get());
		assertEquals("On air", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoPiecesShowTagsTheMissingAssetAndTheFailure() throws Exception {
		screen = open(screenClass());
		handOver(ownList(nn()));
		DataSource web = DataSource.toDataSource(base + "/takbir.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
		// S4 (S3 in Audio307356): $17 puts the URL task's tags in the fields the dialog shows.
		choose(1, 6);
		await(trackInfoTask());
		assertEquals("Web", dialogText(R.id.title_text));
		assertEquals("Imam", dialogText(R.id.artist_text));
		assertEquals("Idul Fitri", dialogText(R.id.album_text));
		assertEquals("2023", dialogText(R.id.year_text));
		assertEquals("From the web", dialogText(R.id.description_text));

		// $18: an asset that cannot be opened still shows its title and description.
		closeInfo();
		choose(0, 6);
		assertEquals("Missing", dialogText(R.id.title_text));
		assertEquals("Gone", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));
		assertNull(pendingItem());

		// S6, $19: the progress dialog with nothing to look up says so.
		screen.showDialog(3);
		pump();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
