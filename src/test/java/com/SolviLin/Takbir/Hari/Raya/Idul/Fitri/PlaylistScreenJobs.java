/*
 * Overrides two of the rig's job tests and adds two track-info tests; each subclass supplies the
 * manager hook, the screen's current track-info task, the last bad URL and the pending item.
 * handOver sets a three-track list of its own as the manager's list and broadcasts PLAYLIST_LOADED
 * so the screen takes it. await blocks on the task and then dispatches so its result reaches the
 * dialog. The tests pick context-menu groups by number and check started service intents,
 * permission requests, status-page hits and dialog fields.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The job tests of {@link PlaylistScreenRig} for screens whose ringtone and cache jobs go their own
 * way (Audio307324, Audio307356), and the track-info pieces they mend; its playlist manager hands
 * the screen a list of its own.
 */
abstract class PlaylistScreenJobs<T extends AppCompatActivity> extends PlaylistScreenRig<T> {

	/**
	 * Extra key of the ring type that SetRingtoneService receives.
	 */
	private static final String TYPE = P + "SetRingtoneService.RINGTONE_TYPE";

	/** The address of the local server. */
	String base;

	PlaylistScreenJobs(Class<T> type, String set) {
		super(type, 3, set);
	}

	/** Sets the list as the screen's manager's current list. */
	abstract void setManagerPlaylist(Playlist list);

	abstract AsyncTask<?, ?, ?> trackInfoTask();

	abstract String lastBadUrl();

	abstract AudioItem pendingItem();

	/**
	 * Hands the screen its own list of a missing asset, a web track and a live stream (/live, whose
	 * status page is /7.html), as its playlist manager does after a load.
	 */
	void handOver(Playlist list) {
		setManagerPlaylist(list);
		// The broadcast name is built from the rig's nn, so it matches the action this screen's
		// manager would send.
		Intent loaded = new Intent(P + "Audio" + nn + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
		app.sendBroadcast(loaded.addCategory(Intent.CATEGORY_DEFAULT));
		dispatch();
	}

	Playlist ownList() {
		// base is set only here, so ownList must run before any test reads base.
		base = url("");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				"Audio" + nn + "/playlist_790267_647135_" + nn, "Own");
		builder.ownerClassName = P + "Audio" + nn;
		// Parallel arrays: URIs, titles, descriptions and track types, one entry per track.
		return builder.addTracks(new String[] {"audio" + nn + "/missing.wav", base + "/takbir.wav", base + "/live"},
				new String[] {"Missing", "Web", "Live"}, new String[] {"Gone", "From the web", "On air"},
				new String[] {"asset", "url", "stream"}).build();
	}

	/** Waits for a background task of the screen, then lets its result reach the main thread. */
	void await(AsyncTask<?, ?, ?> task) throws Exception {
		if (task != null) {
			// get waits at most 20 s and throws on a timeout or a task failure; a null task only
			// dispatches.
			task.get(20, TimeUnit.SECONDS);
		}
		dispatch();
	}

	/** Picks the context menu item of the given group on the given row, and runs what it started. */
	void choose(int position, int group) {
		select(position, group);
		dispatch();
	}

	@Override
	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		setCanWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Group 1 on row 1, with both grants, starts SetRingtoneService with TYPE_RINGTONE and the
		// second track's item.
		choose(1, 1);
		Intent set = lastStarted(P + "SetRingtoneService");
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(TYPE, 0));
		assertEquals("audio" + nn + "/takbir_2.wav",
				((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

		// Without storage access the request waits for the permission answer.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Clearing the record means lastStarted only sees intents from this step.
		started.clear();
		choose(2, 3);
		assertNull(lastStarted(P + "SetRingtoneService"));
		ShadowActivity.PermissionsRequest request = shadowOf(act()).getLastRequestedPermission();
		// Answering the request as granted lets the held alarm job go on and start the service.
		act().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		dispatch();
		assertEquals(RingtoneManager.TYPE_ALARM, lastStarted(P + "SetRingtoneService").getIntExtra(TYPE, 0));

		// Without the write-settings grant the settings page comes first.
		setCanWriteSettings(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		started.clear();
		// Queued activities-for-result are drained so the next one read is the settings page.
		while (shadowOf(act()).getNextStartedActivityForResult() != null) {
			// the permission request's activity
		}
		choose(0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Group 2 asks first through a dialog; its positive button opens the write-settings page
		// instead of starting the job.
		dispatch();
		ShadowActivity.IntentForResult settings = shadowOf(act()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertNull(lastStarted(P + "SetRingtoneService"));
		setCanWriteSettings(true);
		// The result comes back only after the grant is switched on, and the held notification job
		// then starts the service.
		shadowOf(act()).receiveResult(settings.intent, 0, null);
		dispatch();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, lastStarted(P + "SetRingtoneService").getIntExtra(TYPE, 0));
	}

	@Override
	@Test
	public void cacheGroupsAreOfferedWhereTheyActAndTheRowsFollowTheCache() throws Exception {
		String first = "audio" + nn + "/takbir_1.wav";
		String third = "audio" + nn + "/takbir_3.wav";
		// The third track is marked PLAYING in the cache while the screen runs, so the sync after
		// the rebind can be seen to change it.
		cache().setStatus(third, CacheItem.CacheState.PLAYING);
		dispatch();

		// Stopped, the screen lets go of the player and the cache; started again, it binds the
		// cache and syncs it on connect.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		// stop must unbind two connections, the player and the cache; restart must add exactly one
		// cache bind.
		int binds = cacheBinds;
		screen.pause().stop();
		assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
		screen.restart().resume();
		// Polls up to 200 rounds of 10 ms, because the sync happens only after the new bind
		// connects.
		for (int i = 0; i < 200 && cache().getStatus(third) != CacheItem.CacheState.STOPPED; i++) {
			Thread.sleep(10);
			dispatch();
		}
		assertEquals(binds + 1, cacheBinds);
		assertEquals(CacheItem.CacheState.STOPPED, cache().getStatus(third));
		assertEquals(CacheItem.CacheState.PLAYING, cache().getStatus(first));

		// Play and the played row's pause, stop and reset; no download for an asset.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 15, 16, 17, 18), groups(0));
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 15, 18), groups(1));
		choose(0, 16);
		assertTrue(audio().isPaused());

		handOver(ownList());
		String web = base + "/takbir.wav";
		List<Integer> groups = groups(1);
		// For the web track, groups 11 and 12 are offered and 13 is not while nothing downloads;
		// once the cache says DOWNLOADING, 13 acts.
		assertTrue(groups.contains(11) && groups.contains(12) && !groups.contains(13));
		cache().setStatus(web, CacheItem.CacheState.DOWNLOADING);
		dispatch();
		// In Audio307324: the cancel group cancels the download.
		choose(1, 13);
		Intent cancel = lastStarted(P + "FileDownloader");
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(web, cancel.getStringExtra(P + "extra.FROM_URI"));
		// A real temporary file is set as the cached path and marked playable, which adds group
		// 19.
		File file = File.createTempFile("takbir", ".wav");
		cache().setFilePath(web, file.getPath());
		cache().setPlayable(web, true);
		assertTrue(groups(1).contains(19));
	}

	@Test
	public void streamInfoShowsUniqueListenersAndSongAndRemembersAFailedPage() throws Exception {
		handOver(ownList());
		choose(2, 6);
		await(trackInfoTask());
		// The screen joins the title and the song with the platform line separator and a blank
		// line.
		String br = System.getProperty("line.separator");
		// In Audio307324: the song title follows the title; the second count is the unique listeners.
		assertEquals("Live" + br + br + "Allahu Akbar", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 12 current, 9 unique"));

		// The stream piece (DownloadCallback) keeps a bad status page, so it is not asked again.
		badStatus = true;
		closeInfo();
		choose(2, 6);
		await(trackInfoTask());
		assertEquals("Live", infoText(R.id.title_text));
		assertEquals(base + "/live", lastBadUrl());
		closeInfo();
		choose(2, 6);
		await(trackInfoTask());
		// The third look-up skips the page, so the hits stay at 2, one good and one bad.
		assertEquals(2, statusHits.get());
		assertEquals("On air", infoText(R.id.description_text));
	}

	@Test
	public void trackInfoPiecesShowTagsTheMissingAssetAndTheFailure() throws Exception {
		handOver(ownList());
		// Metadata is keyed on a data source for the web URL with no headers, so the URL task's
		// retriever finds these tags.
		DataSource web = DataSource.toDataSource(base + "/takbir.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
		// The TrackInfoCallback piece puts the URL task's tags in the fields the dialog shows.
		choose(1, 6);
		await(trackInfoTask());
		assertEquals("Web", infoText(R.id.title_text));
		assertEquals("Imam", infoText(R.id.artist_text));
		assertEquals("Idul Fitri", infoText(R.id.album_text));
		assertEquals("2023", infoText(R.id.year_text));
		assertEquals("From the web", infoText(R.id.description_text));

		// UpdateRunnable: an asset that cannot be opened still shows its title and description.
		closeInfo();
		choose(0, 6);
		// The missing asset still shows its title and description, shows no artist field and
		// leaves no pending item.
		assertEquals("Missing", infoText(R.id.title_text));
		assertEquals("Gone", infoText(R.id.description_text));
		assertNull(infoText(R.id.artist_text));
		assertNull(pendingItem());

		// ErrorRunnable: the progress dialog with nothing to look up says so.
		act().showDialog(3);
		dispatch();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
