/*
 * Drives AudioCacheService only through the start intents the screens send, then checks the files
 * it writes and the broadcasts it sends. A local HttpServer serves a 40000-byte track at
 * /takbir.wav and a 404 for any other path. It counts every request, and the gate latch can hold
 * each response back. dispatchStarted plays the system's part: it takes each started-service
 * intent, passes it through a Parcel, and starts it either on the shared cache controller or on a
 * helper service built on demand. A receiver records every cache broadcast in order, and statuses
 * and last read that history once runUntil has pumped services until a condition holds.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
 * AudioCacheService driven by the intents the screens send. The test plays the system's part: each
 * service the app starts is run (its intent parcelled, as across processes), and the track is
 * served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * This prefix starts every action, extra and broadcast name that the service and these tests
	 * share.
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";
	/**
	 * Every byte is set to 0x55 in setUp. The downloaded file is compared with this array byte for
	 * byte.
	 */
	private static final byte[] TRACK = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	private final List<Intent> received = new ArrayList<>();
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * The gate starts open, with a count of 0, so requests are answered at once. A test that swaps
	 * in a count-1 latch holds every response until it counts down.
	 */
	private CountDownLatch gate = new CountDownLatch(0);
	private ServiceController<AudioCacheService> cache;
	private HttpServer server;
	/**
	 * Each delivered intent gets a new start id, as the system would give one.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted before the service is created at the end of
		// setUp.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Arrays.fill(TRACK, (byte) 0x55);
		// Port 0 lets the system pick a free port, and url() reads the bound port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/takbir.wav");
			hits.incrementAndGet();
			try {
				// With an open gate this await returns at once. With a held gate it waits at most
				// 5 seconds. An interrupt only lets the response go ahead early.
				gate.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			ex.getResponseHeaders().set("Content-Type", found ? "audio/wav" : "text/plain");
			// A length of -1 sends the 404 with no body. The 200 answer declares the exact track
			// length.
			ex.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (found) {
					out.write(TRACK);
				}
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// The receiver matches all five broadcast actions together with the default category, so
		// it records every kind of broadcast the tests read back.
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The single cache service is created here. dispatchStarted sends its intents to this
		// controller, so its state can be read through cache.get().
		cache = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The request a screen's context menu sends when no cache service is bound. */
	private void send(String action, String uri, boolean autoPlay) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		// AUTOPLAY is only added to DOWNLOAD. The service passes it back on the DOWNLOADED
		// broadcast.
		if (action.equals("DOWNLOAD")) {
			intent.putExtra(P + "extra.AUTOPLAY", autoPlay);
		}
		app.startService(intent);
	}

	private void loadCache(String fileName) {
		Intent intent = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FILENAME", fileName);
		app.startService(intent);
	}

	/** Runs every service the app has asked to start, as the system would. */
	private void dispatchStarted() {
		// The loop runs until the queue is empty, so services started while earlier intents were
		// being handled are also run.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			Parcel parcel = Parcel.obtain();
			// Passing the intent through a Parcel drops any live object references, as crossing
			// processes would. The extras class loader is then set so that extras of app classes
			// can be read.
			sent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent intent = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			intent.setExtrasClassLoader(getClass().getClassLoader());
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> target = name.equals(AudioCacheService.class.getName()) ? cache
					: helpers.computeIfAbsent(name, key -> Robolectric.buildService(PlaylistScreenHarness.serviceClass(key)).create());
			target.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// repeatUntil alternates running started services with checking the condition.
		PlaylistScreenHarness.repeatUntil(this::dispatchStarted, done);
	}

	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received) {
			// Only STATUS_CHANGE broadcasts whose FILE extra equals the uri are counted, so the
			// status history of other items does not mix in.
			if (intent.getAction().endsWith(".STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			// Each match overwrites the last one, so the result is the latest broadcast of that
			// action, or null if there is none.
			found = intent.getAction().equals(P + "AudioCache.broadcast." + action) ? intent : found;
		}
		return found;
	}

	private String download(String uri) throws InterruptedException {
		send("DOWNLOAD", uri, true);
		// The download counts as done once the service reports DOWNLOADED. The returned path is
		// where the cached file lies.
		runUntil(() -> cache.get().getStatus(uri) == CacheState.DOWNLOADED);
		return cache.get().getFilePath(uri);
	}

	@Test
	public void downloadIntentCachesThePlayableFileAndBroadcastsItsStatus() throws Exception {
		String uri = url("/takbir.wav");
		String path = download(uri);

		assertTrue(cache.get().getItem(uri).playable);
		assertTrue(path.startsWith(cache.get().getCacheDirPath()));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		// Once the download has finished, no .part file may be left beside the finished file.
		assertFalse(new File(path + ".part").exists());
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		Intent downloaded = last("DOWNLOADED");
		assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
	}

	@Test
	public void deleteIntentRemovesTheCachedFile() throws Exception {
		String uri = url("/takbir.wav");
		String path = download(uri);

		send("DELETE", uri, false);
		runUntil(() -> last("DELETED") != null);

		assertFalse(new File(path).exists());
		assertFalse(cache.get().isCached(uri));
		// Deleting the file puts the item back to READY and keeps its entry.
		assertEquals(CacheState.READY, cache.get().getStatus(uri));
		assertEquals(uri, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void cacheMapSurvivesARestartOfTheService() throws Exception {
		String uri = url("/takbir.wav");
		loadCache("Test_cache.dat"); // no file yet: loads as an empty map
		runUntil(() -> last("LOADED") != null);
		String path = download(uri);

		cache.destroy(); // saves the loaded file's map
		File saved = new File(app.getFilesDir(), "Test_cache.dat");
		// The map file may be written after destroy returns, so the test keeps pumping services
		// until the file exists.
		runUntil(saved::exists);
		// The history is cleared so that the LOADED wait below can only be met by the new
		// service's broadcast.
		received.clear();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The new service starts with no items, so the item found after loading can only have come
		// from the saved file.
		assertFalse(cache.get().hasItem(uri));
		loadCache("Test_cache.dat");
		runUntil(() -> last("LOADED") != null);

		CacheItem item = cache.get().getItem(uri);
		assertTrue(cache.get().isCached(uri));
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertEquals(path, item.filePath);
	}

	@Test
	public void downloadOfAMissingUrlEndsInTheErrorState() throws Exception {
		String uri = url("/missing.wav");
		send("DOWNLOAD", uri, false);
		runUntil(() -> cache.get().getStatus(uri) == CacheState.ERROR);

		assertFalse(cache.get().isCached(uri));
		// A path is still reported for an item that failed, but no file exists there.
		assertFalse(new File(cache.get().getFilePath(uri)).exists());
		assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses(uri));
		// The ERROR broadcast's FILE extra carries text that includes the HTTP status 404.
		assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("404"));
	}

	@Test
	public void anItemAlreadyQueuedIsNotFetchedTwice() throws Exception {
		String uri = url("/takbir.wav");
		// The held gate keeps the first request open, so the second DOWNLOAD reaches the service
		// while the item is still in progress.
		gate = new CountDownLatch(1);
		send("DOWNLOAD", uri, false);
		send("DOWNLOAD", uri, false); // e.g. the screens' sync task re-sending a QUEUED item
		dispatchStarted();
		gate.countDown();
		runUntil(() -> cache.get().getStatus(uri) == CacheState.DOWNLOADED);
		// The pause and the idle give a duplicate fetch time to reach the server before hits is
		// checked to be exactly 1.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, hits.get());
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
	}

	@Test
	public void deleteOfAnUnknownItemChangesNothing() throws Exception {
		String uri = url("/takbir.wav");
		send("DELETE", uri, false);
		dispatchStarted();
		shadowOf(Looper.getMainLooper()).idle();

		// For an unknown uri, deleteCachedFile returns false and adds no item.
		assertFalse(cache.get().deleteCachedFile(uri));
		assertFalse(cache.get().hasItem(uri));
		assertTrue(received.isEmpty());
		// Handling the DELETE started no further service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
