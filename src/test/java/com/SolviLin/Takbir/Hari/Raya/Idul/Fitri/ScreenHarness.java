package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a playlist screen as the app joins it under Robolectric: the screen binds the real
 * AudioService and AudioCacheService, and the services it starts are handed to them (its playlist
 * manager runs on its own worker). Robolectric lists bound intents as started too; a bind to the
 * cache service carries no action and is counted in {@link #cacheBinds}. Other started services are kept in {@link #started}.
 */
abstract class ScreenHarness {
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

	@Before
	public void bindServices() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, start).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(start));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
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
}
