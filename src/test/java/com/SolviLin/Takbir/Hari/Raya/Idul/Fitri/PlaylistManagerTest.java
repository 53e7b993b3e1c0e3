/*
 * Exercises the playlist manager service by starting it with action intents the way its screen
 * does, then checking the last broadcast it sent, the playlist it keeps in a static and the status
 * it records. The helpers run and send differ in one way. run builds a fresh service per intent
 * and polls until the worker stops itself, while send reuses one running service and waits for a
 * chosen start id. setUp clears the static playlist so a list left by one test cannot satisfy the
 * next. The tests cover an expand-save-load round trip, the stale, missing and failed outcomes,
 * and a loop over nine sibling managers.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Audio307320_PlaylistManager driven with the intents Audio307320 sends, on its real arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras use the shorter PlaylistManager prefix, while actions and broadcasts carry the
	 * Audio307320 part, so both forms must stay as they are for the intents and assertions to line
	 * up.
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";
	private static final String ACTION = P + "Audio307320.PlaylistManager.action.";
	private static final String BROADCAST = P + "Audio307320.PlaylistManager.broadcast.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * One file name is shared by the expand save, the loads and the corrupt write, all in the
	 * app's files directory.
	 */
	private static final String FILE = "Audio307320_playlist.json";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The manager's playlist lives in a static that every service instance shares, so it is
		// reset before each test.
		Audio307320_PlaylistManager.setPlaylist(null);
	}

	/** Starts the manager as the screen does and waits until its worker has handled the intent. */
	private Intent run(Intent intent) throws InterruptedException {
		// The broadcast count is taken first so the assertion below proves this run sent something
		// new rather than finding an older broadcast.
		int before = shadowOf(app).getBroadcastIntents().size();
		ServiceController<Audio307320_PlaylistManager> controller =
				Robolectric.buildService(Audio307320_PlaylistManager.class, intent).create().startCommand(0, 1);
		// Polls every 10 ms for at most 500 rounds, about 5 s, until the worker calls stopSelf; on
		// a timeout the loop just ends and the broadcast assertion decides.
		for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		controller.destroy();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue("no broadcast", sent.size() > before);
		// Only the final broadcast is returned, so when the worker sends several, the earlier ones
		// are not checked here.
		return sent.get(sent.size() - 1);
	}

	/** Gives the running service the intent as start id and returns what its worker broadcast for it. */
	private List<Intent> send(ServiceController<? extends Service> service, Intent intent, int id) throws InterruptedException {
		int before = shadowOf(app).getBroadcastIntents().size();
		service.withIntent(intent).startCommand(0, id);
		// Waits until stopSelf was called with this start id, so a stop from an earlier intent
		// does not end the wait; the returned sublist may be empty because nothing is asserted
		// here.
		for (int i = 0; i < 500 && shadowOf(service.get()).getStopSelfId() != id; i++) {
			Thread.sleep(10);
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.subList(before, sent.size());
	}

	private static Intent intent(String action) {
		// The intent names the service class, so the intent built from the action reaches this
		// manager.
		return new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio307320_PlaylistManager.class);
	}

	private Intent expand() throws InterruptedException {
		// The current playlist is given its settings before EXPAND, and the test later checks that
		// the expanded list keeps the owner class and the repeat mode.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio307320/playlist_790267_647135_307320";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.ownerClassName = P + "Audio307320";
		Audio307320_PlaylistManager.setPlaylist(builder.build());
		Intent intent = intent("EXPAND");
		// The four extras pass resource ids of parallel arrays (files, titles, descriptions,
		// types), one entry per track.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio307320_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio307320_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio307320_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio307320_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With saving requested, the last answer is PLAYLIST_SAVED and the file exists for the
		// load that follows.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return run(intent);
	}

	private Intent load(long maxAge, String filename) throws InterruptedException {
		Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		// A saved file older than this age is reported as STALE; the tests pass a day (86400000
		// ms) or 5 ms.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return run(intent);
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i));
		}
		return uris;
	}

	@Test
	public void expandReadsTheAssetM3uSavesAndLoadsIt() throws Exception {
		Intent saved = expand();
		assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
		assertEquals(PlaylistStatus.SAVED, Audio307320_PlaylistManager.readStatus(app));
		Playlist expanded = Audio307320_PlaylistManager.getPlaylist();
		// Tracks come out in array order: three assets, then a URL track and a live stream, which
		// the next asserts tell apart by index.
		assertEquals(List.of("audio307320/takbir_1.wav", "audio307320/takbir_2.wav", "audio307320/takbir_3.wav",
				"http://127.0.0.1:8089/audio/takbir_url.wav", "http://127.0.0.1:8089/stream"), uris(expanded));
		assertEquals("Takbir Raya 2", expanded.getItem(1).title);
		assertEquals("Takbir Hari Raya Idul Fitri", expanded.getItem(1).description);
		assertTrue(expanded.getItem(0).isAsset());
		assertTrue(expanded.getItem(3).isDownloadable());
		assertTrue(expanded.getItem(4).type.isLiveStream());
		// The settings copy: the expanded list keeps what the screen set.
		assertEquals(P + "Audio307320", expanded.ownerClassName);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

		// Clearing first means the loaded list can only come from the file, not from the expanded
		// list still held.
		Audio307320_PlaylistManager.setPlaylist(null);
		assertEquals(BROADCAST + "PLAYLIST_LOADED", load(86400000L, FILE).getAction());
		Playlist loaded = Audio307320_PlaylistManager.getPlaylist();
		assertEquals(uris(expanded), uris(loaded));
		assertEquals(P + "Audio307320", loaded.ownerClassName);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(4).type);
	}

	@Test
	public void loadReportsStaleMissingAndSaveWithoutNameFails() throws Exception {
		expand();
		// The 20 ms sleep makes the saved file older than the 5 ms limit, so the load answers
		// STALE.
		Thread.sleep(20);
		Intent stale = load(5L, FILE);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		Intent missing = load(86400000L, "missing.json");
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// SAVE is sent without a FILENAME extra; it fails with ERROR_SAVING, which is broadcast
		// and also kept as the read-back status.
		Intent error = run(intent("SAVE"));
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio307320_PlaylistManager.readStatus(app));

		// A corrupt file fails the store, so nothing is loaded.
		try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), FILE))) {
			// A JSON object cut off inside its items array cannot be parsed.
			writer.write("{\"timestamp\": 1, \"items\": [");
		}
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(app, FILE);
		assertTrue(store.hasFailed());
		assertNull(store.getPlaylist(app));
	}

	/** Each manager: a corrupt file is not left LOADING, and a cancel before EXPAND sends one error. */
	@Test
	@SuppressWarnings("unchecked")
	public void everyManagerEndsACorruptLoadAndACancelledExpand() throws Exception {
		// The two-digit suffixes pick the nine managers, each loaded by reflection; its action
		// prefix and its preferences name are both built from the same suffix.
		for (String nn : new String[] {"20", "24", "27", "56", "59", "62", "66", "73", "79"}) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(P + "Audio3073" + nn + "_PlaylistManager");
			String manager = P + "Audio3073" + nn + ".PlaylistManager";
			ServiceController<? extends Service> service = Robolectric.buildService(type).create();
			// A valid empty playlist is saved first, so load 1 succeeds and the later error can
			// only come from the corrupt file.
			new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(app).build()).save(app, FILE);
			Intent load = new Intent(manager + ".action.LOAD", null, app, type).putExtra(EXTRA + "FILENAME", FILE);
			assertEquals(manager + ".broadcast.PLAYLIST_LOADED", send(service, load, 1).get(0).getAction());
			try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), FILE))) {
				writer.write("{\"timestamp\": 1, \"items\": [");
			}
			// The suffix is the assertion message, so a failure names the manager. The broadcast
			// must carry ERROR_LOADING.
			assertEquals(nn, "ERROR_LOADING", send(service, load, 2).get(0).getStringExtra(EXTRA + "STATUS"));
			// The status is also stored in shared preferences named after the manager, under
			// STATUS, and must read ERROR_LOADING rather than stay LOADING.
			assertEquals(nn, "ERROR_LOADING", app.getSharedPreferences(manager, 0).getString("STATUS", ""));
			// CANCEL goes in with start id 3, before EXPAND with id 4, which must then answer with
			// exactly one broadcast.
			send(service, new Intent(manager + ".action.CANCEL", null, app, type), 3);
			List<Intent> errors = send(service, new Intent(manager + ".action.EXPAND", null, app, type), 4);
			assertEquals(nn, 1, errors.size());
			assertEquals(nn, "CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(nn, "CANCELLED_EXPANDING", app.getSharedPreferences(manager, 0).getString("STATUS", ""));
			// Each manager's service is destroyed before the next suffix builds its own.
			service.destroy();
		}
	}
}
