/*
 * Subclasses name the activity class. Before each test the harness starts a local HTTP server,
 * builds the cache and audio services, registers their binders so binds reach them, and creates
 * both. After the screen opens, dispatch drains the queue of started services and runs each one,
 * so work the screen hands to services really happens. Helpers for rows, menus and dialogs let
 * tests act on the screen, and runUntil waits for a condition. The gate latch lets a test hold
 * every response halfway; stopServer releases it before stopping the server.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs one playlist screen as the app starts it, with AudioService and AudioCacheService bound for
 * real (every source plays for 60 s). The harness plays the system's part: every service the screen
 * starts is run (an IntentService such as a playlist manager to its end), and stream, URL and
 * download requests are answered from 127.0.0.1: /7.html is a SHOUTcast status page, anything else
 * a track, whose second half waits for {@link #gate}.
 */
abstract class PlaylistScreenHarness<T extends AppCompatActivity> {

	/**
	 * Package prefix for the app's intent names and class names.
	 */
	static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name: audio() and cache() look services up here, and dispatch adds other
	 * non-IntentService services the first time they start.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Every service intent the app started, binds included. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * statusHits counts status-page requests; while badStatus is set, that page answers 404 with
	 * no body.
	 */
	final AtomicInteger statusHits = new AtomicInteger();
	volatile boolean badStatus;
	/**
	 * A zero count lets responses pass at once; a test holds downloads halfway by setting a latch
	 * with a count. Volatile because server threads read it.
	 */
	volatile CountDownLatch gate = new CountDownLatch(0);
	/** Binds of the cache service (Robolectric lists them as started intents without an action). */
	int cacheBinds;
	HttpServer server;
	ActivityController<T> screen;
	final Class<T> type;

	PlaylistScreenHarness(Class<T> type) {
		this.type = type;
	}

	@Before
	public void bindServicesAndServe() throws Exception {
		// Every media source reports a 60000 ms duration, so playback does not finish during a
		// test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port; url() reads the bound port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			boolean bad = status && badStatus;
			// The status page is a fixed comma list; every other path gets 40000 zero bytes.
			byte[] body = status ? "<html><body>12,1,40,100,9,128,Allahu Akbar</body></html>".getBytes() : new byte[40000];
			statusHits.addAndGet(status ? 1 : 0);
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
			// A length of -1 tells the server there is no body, which is used for the 404.
			exchange.sendResponseHeaders(bad ? 404 : 200, bad ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first half is flushed so the client gets it, then the handler waits up to 5
				// s on the gate before the rest; for a bad status both writes are empty.
				out.write(body, 0, bad ? 0 : body.length / 2);
				out.flush();
				gate.await(5, TimeUnit.SECONDS);
				out.write(body, body.length / 2, bad ? 0 : body.length - body.length / 2);
			} catch (InterruptedException ignored) {
			}
		});
		server.start();
		// Only these two services are built up front; the screen binds them rather than starting
		// them.
		for (Class<? extends Service> kind : java.util.Arrays.asList(AudioCacheService.class, AudioService.class)) {
			services.put(kind.getName(), Robolectric.buildService(kind));
		}
		// The player is bound with its START (or PLAY) intent, the cache with a plain one; both
		// binders are set before the services are created, as AudioService binds the cache.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio().onBind(null));
		// The cache binder is registered for a plain intent to AudioCacheService, so binds made
		// with that intent reach the cache built above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache().onBind(null));
		// Created only after both binders are registered, so AudioService's own bind of the cache
		// already resolves.
		services.values().forEach(ServiceController::create);
	}

	@After
	public void stopServer() {
		// Releasing the gate first lets any handler still waiting finish before the server stops.
		gate.countDown();
		server.stop(0);
	}

	/** Starts the screen and runs what it started. */
	T open() {
		// setup takes the activity through create, start, resume and visible; dispatch then runs
		// the services it started.
		screen = Robolectric.buildActivity(type).setup();
		dispatch();
		return act();
	}

	/** Taps the home screen's row and starts the screen that opens, then runs what it started. */
	T openFromHome(int row) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, row, row);
		// The intent the home screen started is reused, so the screen gets whatever extras the
		// home row set.
		screen = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		dispatch();
		return act();
	}

	/**
	 * Starts the screen afresh with its manager's answer delivered before the player connects, as
	 * Android may order them: the manager runs while the screen is created, and what it broadcast
	 * reaches the receivers as soon as the screen has registered its own.
	 */
	T openWithTheListBeforeThePlayer() {
		// Only create runs, so the manager has been started but the screen has not yet registered
		// its receivers; the broadcast list is copied first to mark where new answers begin.
		screen = Robolectric.buildActivity(type).create();
		List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
		// Each started service runs to its end here, including the manager, so its broadcasts pile
		// up before anyone listens.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			runToItsEnd(serviceClass(intent.getComponent().getClassName()), intent);
		}
		screen.start();
		// Only the broadcasts sent since the copy are delivered, by hand, to every registered
		// receiver whose filter matches the action.
		for (Intent answer : shadowOf(app).getBroadcastIntents().subList(sent.size(), shadowOf(app).getBroadcastIntents().size())) {
			for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
				if (receiver.intentFilter.matchAction(answer.getAction())) {
					receiver.broadcastReceiver.onReceive(act(), answer);
				}
			}
		}
		// The screen then finishes its lifecycle, and dispatch lets the player connect after the
		// list has arrived.
		screen.postCreate(null).resume().visible();
		dispatch();
		return act();
	}

	/** Plays row 2, then starts the screen afresh with its list before the player; returns what plays. */
	String playRow2AndStartAfresh() throws InterruptedException {
		// row(1) is the second row; the wait ends once the player is playing adapter item 1.
		row(1).performClick();
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == adapter().getItem(1));
		// The screen is fully destroyed, but the service controllers in the map stay alive, so the
		// player keeps playing while a new screen instance opens.
		screen.pause().stop().destroy();
		dispatch();
		openWithTheListBeforeThePlayer();
		assertTrue(audio().isPlaying());
		return audio().getNowPlayingText();
	}

	/** Holds row 1's track-info look-up over a rotation, then waits for the info; returns its title. */
	String lookUpRow1OverARotation() throws InterruptedException {
		List<Runnable> held = new ArrayList<>();
		// Passing held::add queues every AsyncTask in the list without running it, so the look-up
		// started by group 6 is still pending over the recreate.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		select(0, 6);
		screen.recreate();
		// Android restores the progress dialog that showed, and prepares it before the list is back.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Dialog 3 is the restored progress dialog; showing it with the normal executor back
		// prepares it and starts the look-up.
		act().showDialog(3);
		runUntil(() -> infoDialog() != null);
		return infoText(R.id.title_text);
	}

	/** Starts the screen and waits until it lists that many tracks and the player plays. */
	void openWith(int tracks) throws InterruptedException {
		screen = Robolectric.buildActivity(type).setup();
		// The wait covers the list arriving from the manager, the adapter showing all tracks and
		// the player starting.
		runUntil(() -> adapter() != null && adapter().getItemCount() == tracks && audio().isPlaying());
	}

	/**
	 * Runs each service the app started, idling the main looper after each: an IntentService on a
	 * new instance until it stops itself, any other on its one instance. SetRingtoneService is only
	 * recorded, and a bind of the cache starts nothing.
	 */
	void dispatch() {
		// Idling first lets posted work run and queue its service intents before the queue is
		// drained.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			// A cache bind shows up as a started intent with no action, so it is counted and never
			// run.
			if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
				cacheBinds++;
			} else if (!name.equals(SetRingtoneService.class.getName())) {
				Class<? extends Service> kind = serviceClass(name);
				// An IntentService gets a fresh instance run to its end. Any other service reuses
				// one instance per class name, created on its first start, and its start id is the
				// running count of started intents, so each id is distinct.
				if (IntentService.class.isAssignableFrom(kind)) {
					runToItsEnd(kind, intent);
				} else {
					services.computeIfAbsent(name, key -> Robolectric.buildService(kind).create())
							.withIntent(intent).startCommand(0, started.size());
				}
			}
			// Idling after every intent lets broadcasts and callbacks it caused be handled before
			// the next one runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Class<? extends Service> serviceClass(String name) {
		try {
			// An unknown class name fails the test through an AssertionError rather than a checked
			// exception.
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs an IntentService on its intent until it stops itself (5 s at most). */
	static void runToItsEnd(Class<? extends Service> kind, Intent intent) {
		ServiceController<? extends Service> service = Robolectric.buildService(kind, intent).create().startCommand(0, 1);
		try {
			// At most 500 rounds of 10 ms; the service is destroyed afterwards whether or not it
			// stopped itself.
			for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		service.destroy();
	}

	void runUntil(BooleanSupplier done) throws InterruptedException {
		repeatUntil(this::dispatch, done);
	}

	/** Repeats the step and idles the main looper until done, for 10 s at most. */
	static void repeatUntil(Runnable step, BooleanSupplier done) throws InterruptedException {
		// Each round runs the step, idles the main looper, checks done, then sleeps 10 ms; after
		// 10 s the test fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			step.run();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	/** The started intents of that action or class name. */
	List<Intent> started(String actionOrClass) {
		// Dispatching first records intents still in the queue before the search.
		dispatch();
		List<Intent> found = new ArrayList<>();
		for (Intent intent : started) {
			// An intent matches on its action or on its component's class name.
			if (actionOrClass.equals(intent.getAction()) || intent.getComponent().getClassName().equals(actionOrClass)) {
				found.add(intent);
			}
		}
		return found;
	}

	/** The last started intent of that action or class name, or null. */
	Intent lastStarted(String actionOrClass) {
		List<Intent> found = started(actionOrClass);
		return found.isEmpty() ? null : found.get(found.size() - 1);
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
		return text(act().getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	View row(int position) {
		View root = act().getWindow().getDecorView();
		// The decor view is measured and laid out at 720 by 2000 so the RecyclerView binds view
		// holders; without a layout, no holder exists for the position.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 2000);
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
	}

	/** The row's long-press menu, as the window builds it (an empty one for a negative position). */
	Menu contextMenu(int position) {
		try {
			// The window's internal menu builder is made by reflection with the activity as
			// context; the row then adds its items through createContextMenu.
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
			// The first item of the group wins.
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The groups of the row's long-press menu, in order. */
	List<Integer> groups(int position) {
		Menu menu = contextMenu(position);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	void select(int position, int group) {
		// The assertion checks that the screen handled the item.
		assertTrue(act().onContextItemSelected(contextItem(position, group)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a group's item for a row even where the menu does not offer it. */
	void force(int position, int group) {
		// The item is added to an empty menu with the row position as its item id, so the screen
		// gets a group its own menu would not offer.
		assertTrue(act().onContextItemSelected(contextMenu(-1).add(group, position, 0, "forced")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	Menu optionsMenu() {
		// Idling the looper for 50 ms lets posted menu work run before the toolbar's menu is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	MenuItem option(int id) {
		return optionsMenu().findItem(id);
	}

	/** Clicks the view and runs what that started. */
	void click(int id) {
		assertTrue(view(id).performClick());
		dispatch();
	}

	/** The track-info dialog while it shows, else null. */
	AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; any other latest dialog gives null.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** A field of the latest dialog, or null when it is not shown. */
	String infoText(int id) {
		View field = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field returns null, which tests use to check that a field is not shown.
		return field.getVisibility() == View.VISIBLE ? ((TextView) field).getText().toString() : null;
	}

	/**
	 * Robolectric's showDialog prepares a managed dialog only when it creates it, so the track-info
	 * dialog is removed to be prepared again on the next show, as Android does.
	 */
	void closeInfo() {
		// Dialog 2 is the track-info dialog.
		act().removeDialog(2);
	}

	/** Presses a button of the latest dialog, then removes the track-info dialog. */
	void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling before closeInfo lets the button's handler run on the main thread first.
		shadowOf(Looper.getMainLooper()).idle();
		closeInfo();
	}

	/** Opens the row's track info, closing one still shown, and waits for it; returns its title. */
	String trackInfo(int position) throws InterruptedException {
		if (infoDialog() != null) {
			// A dialog still shown is closed with its positive button, so the select below opens a
			// freshly prepared one.
			answer(DialogInterface.BUTTON_POSITIVE);
		}
		select(position, 6);
		runUntil(() -> infoDialog() != null);
		return infoText(R.id.title_text);
	}

	/** Grants or refuses Settings.System.canWrite. */
	void setCanWriteSettings(boolean allowed) {
		// A refusal uses MODE_ERRORED, so canWrite reports false.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	String url(String path) {
		// The URL uses the port the server actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
