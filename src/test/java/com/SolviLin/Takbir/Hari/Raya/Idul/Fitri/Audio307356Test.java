package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio307356 as the app joins it: its real list, AudioService and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class Audio307356Test extends ScreenHarness {

	private static final String TYPE = P + "SetRingtoneService.RINGTONE_TYPE";

	private Audio307356 screen;

	@Test
	public void listsItsTracksAndPlaysThemFromTheControls() throws Exception {
		screen = open(Audio307356.class);
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Takbir Raya 4.1", rowTitle(0));
		assertEquals("Takbir Raya 4.3", rowTitle(2));
		// A fresh start plays the first track.
		assertTrue(audio.isPlaying());
		assertEquals("Takbir Raya 4.1", text(R.id.track_title));

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		row(2).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("Takbir Raya 4.3", audio.getNowPlayingText());
	}

	@Test
	public void startPlaysOnlyWhenTheServiceIsStopped() throws Exception {
		// S12: the start test is isStopped(). A service busy with another list keeps it.
		Playlist other = new Playlist.PlaylistBuilder("Audio307320/other", "Other").addTracks(
				new String[] {"audio307320/takbir_1.wav"}, new String[] {"Other"}, new String[] {""},
				new String[] {"asset"}).build();
		audio.setPlaylist(other);
		audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class), 0, 1);
		pump();
		assertTrue(audio.isPlaying());
		screen = open(Audio307356.class);
		assertEquals("Takbir Raya 4.1", rowTitle(0));
		assertTrue(audio.getPlaylist() == other && audio.isPlaying());
		assertEquals("Other", audio.getNowPlayingText());
		// Stopped, the next fresh start plays its own first track.
		audio.onStartCommand(new Intent(audio.getStopAction(), null, app, AudioService.class), 0, 1);
		controller.pause().stop().destroy();
		screen = open(Audio307356.class);
		assertTrue(audio.isPlaying());
		assertEquals("Takbir Raya 4.1", audio.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
		screen = open(Audio307356.class);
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
		screen = open(Audio307356.class);
		choose(0, 6);
		await(screen.trackInfoTask);
		assertEquals("Takbir Raya 4.1", dialogText(R.id.title_text));
		assertEquals("Takbir Hari Raya Idul Fitri, set 4", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void setsSoundsThroughThePermissionFlows() throws Exception {
		screen = open(Audio307356.class);
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, 1);
		Intent set = lastStarted("SetRingtoneService");
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(TYPE, 0));
		assertEquals("audio307356/takbir_2.wav",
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
		screen = open(Audio307356.class);
		screen.onOptionsItemSelected(optionsItem(R.id.share));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Takbir Raya 4.1", send.getStringExtra(Intent.EXTRA_TEXT));
		Audio307356_PlaylistManager.setCurrentPlaylist(ownList("307356"));
		sendLoaded("307356");
		choose(1, 4);
		assertEquals("Listening to Web " + base + "/takbir.wav",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsWithProgressAndAStartLoadsTheSavedList() throws Exception {
		screen = open(Audio307356.class);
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
		screen = open(Audio307356.class);
		assertFalse(managerActions.contains("EXPAND"));
		assertTrue(managerActions.contains("LOAD"));
		assertEquals("Takbir Raya 4.2", rowTitle(1));
	}

	@Test
	public void offlineCacheIsJoinedWhileStarted() throws Exception {
		screen = open(Audio307356.class);
		String first = "audio307356/takbir_1.wav";
		String third = "audio307356/takbir_3.wav";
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

		Audio307356_PlaylistManager.setCurrentPlaylist(ownList("307356"));
		sendLoaded("307356");
		String web = base + "/takbir.wav";
		List<Integer> groups = groups(contextMenu(1));
		assertTrue(groups.contains(11) && groups.contains(12) && !groups.contains(13));
		cache.setStatus(web, CacheItem.CacheState.DOWNLOADING);
		pump();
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
		screen = open(Audio307356.class);
		Audio307356_PlaylistManager.setCurrentPlaylist(ownList("307356"));
		sendLoaded("307356");
		choose(2, 6);
		await(screen.trackInfoTask);
		String br = System.getProperty("line.separator");
		// The song title follows the track title, and the second count is the unique listeners.
		assertEquals("Live" + br + br + "Allahu Akbar", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 current, 9 unique"));

		// S2, S3: $16 keeps a bad status page in lastHtml, so the stream is not asked again.
		statusCode = 404;
		closeInfo();
		choose(2, 6);
		await(screen.trackInfoTask);
		assertEquals("Live", dialogText(R.id.title_text));
		assertEquals(base + "/live", screen.lastHtml);
		closeInfo();
		choose(2, 6);
		await(screen.trackInfoTask);
		assertEquals(2, statusRequests.get());
		assertEquals("On air", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoPiecesShowTagsTheMissingAssetAndTheFailure() throws Exception {
		screen = open(Audio307356.class);
		Audio307356_PlaylistManager.setCurrentPlaylist(ownList("307356"));
		sendLoaded("307356");
		DataSource web = DataSource.toDataSource(base + "/takbir.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
		// S3, S4: $17 writes the tags into the fields the dialog shows, the year as the year.
		choose(1, 6);
		await(screen.trackInfoTask);
		assertEquals("Web", dialogText(R.id.title_text));
		assertEquals("Imam", dialogText(R.id.artist_text));
		assertEquals("Idul Fitri", dialogText(R.id.album_text));
		assertEquals("2023", dialogText(R.id.year_text));
		assertEquals("From the web", dialogText(R.id.description_text));

		// $18: an asset that cannot be opened still shows the track's title and description.
		closeInfo();
		choose(0, 6);
		assertEquals("Missing", dialogText(R.id.title_text));
		assertEquals("Gone", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.year_text));
		assertNull(screen.trackInfoItem);

		// S6: the progress dialog with nothing to look up says so.
		screen.showDialog(3);
		pump();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
