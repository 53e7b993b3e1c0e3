package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio307379 opened from the home screen: its list from its manager, playback and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio307379Test {

	private Application app;
	private AudioService service;
	private Audio307379 screen;
	private RecyclerView list;

	@Before
	public void openFromHome() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Audio307379_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 8, 8);
		screen = Robolectric.buildActivity(Audio307379.class, shadowOf(home).getNextStartedActivity()).setup().get();
		runStartedServices();
		list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	@After
	public void resetDataSources() {
		DataSource.reset();
	}

	/** Runs what the screen started, the manager's requests and the player's commands, until none is left. */
	private void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String target = intent.getComponent().getClassName();
			if (AudioService.class.getName().equals(target)) {
				service.onStartCommand(intent, 0, 1);
			} else if (Audio307379_PlaylistManager.class.getName().equals(target)) {
				ServiceController<Audio307379_PlaylistManager> manager =
						Robolectric.buildService(Audio307379_PlaylistManager.class, intent).create().startCommand(0, 1);
				for (int i = 0; i < 500 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
					Thread.sleep(10);
				}
				manager.destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void listsTheTracksOfItsM3uSavesAndLoadsThem() throws Exception {
		assertEquals(screen.getString(R.string.Audio307379_activity_title), screen.getSupportActionBar().getTitle());
		// Nothing saved yet: the load finds no file, the arrays are expanded and the list saved.
		assertEquals(PlaylistStatus.SAVED, Audio307379_PlaylistManager.readStatus(screen));
		assertTrue(app.getFileStreamPath("Audio307379_playlist.json").exists());
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Takbir Raya 2", text(row(1), R.id.audio_row_title));
		assertEquals("Takbir Hari Raya Idul Fitri", text(row(1), R.id.audio_row_description));

		// Opened again, the screen takes the saved list, which is less than a day old.
		Audio307379_PlaylistManager.setCurrentPlaylist(null);
		Audio307379 again = Robolectric.buildActivity(Audio307379.class).setup().get();
		runStartedServices();
		assertEquals(PlaylistStatus.FRESH, Audio307379_PlaylistManager.readStatus(again));
		assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void playsTheTappedTrackAndFollowsTheControls() throws Exception {
		row(1).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("audio307379/takbir_2.wav", service.getCurrentItem().uri);
		assertEquals("Takbir Raya 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.next).performClick();
		runStartedServices();
		assertEquals("audio307379/takbir_3.wav", service.getCurrentItem().uri);
		assertEquals("Takbir Raya 3", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void showsTheTrackInfoFromTheAssetTags() throws Exception {
		// Every asset is read through the apk's one descriptor, so the first track's tags go with its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		DataSource asset;
		try (AssetFileDescriptor first = app.getAssets().openFd("audio307379/takbir_1.wav")) {
			asset = DataSource.toDataSource("offset " + first.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Takbir Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		assertTrue(row(0).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The row's context menu, as the framework shows it: its one item is Track info.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.audio_context_menu_track_info),
				menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(shadowOf(screen).getDialogById(Audio307379.PROGRESS_DIALOG).isShowing());
		screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// The callback removed the progress dialog and showed the track info.
		assertNull(shadowOf(screen).getDialogById(Audio307379.PROGRESS_DIALOG));
		assertEquals(Integer.valueOf(Audio307379.TRACK_INFO_DIALOG), shadowOf(screen).getLastShownDialogId());

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		View view = info.findViewById(R.id.scrollview);
		assertEquals("Takbir Raya 1", text(view, R.id.title_text));
		assertEquals("Takbir Choir", text(view, R.id.artist_text));
		assertEquals("Idul Fitri", text(view, R.id.album_text));
		assertEquals("2024", text(view, R.id.year_text));
		assertEquals("Takbir Hari Raya Idul Fitri", text(view, R.id.description_text));
		assertEquals(View.GONE, view.findViewById(R.id.shoutcast_heading).getVisibility());
	}
}
