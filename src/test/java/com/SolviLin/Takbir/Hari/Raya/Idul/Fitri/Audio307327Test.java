package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio307327 opened from the home screen, with the manager and AudioService run on the intents it sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio307327Test {

	private Application app;
	private AudioService service;
	private String lastManagerBroadcast;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Audio307327_PlaylistManager.setCurrentPlaylist(null);
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	/** Taps the screen's row on the home screen and starts what that opens. */
	private Audio307327 open() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 2, 2);
		Audio307327 screen = Robolectric.buildActivity(Audio307327.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		pump();
		return screen;
	}

	/**
	 * Runs the service intents the screen started, on the bound player or a manager run to its end,
	 * and delivers the broadcasts. Others (the player's own cache binding) are not this screen's.
	 */
	private void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String target = intent.getComponent().getClassName();
			if (target.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (target.equals(Audio307327_PlaylistManager.class.getName())) {
				int before = shadowOf(app).getBroadcastIntents().size();
				ServiceController<Audio307327_PlaylistManager> manager =
						Robolectric.buildService(Audio307327_PlaylistManager.class, intent).create().startCommand(0, 1);
				for (int i = 0; i < 500 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
					Thread.sleep(10);
				}
				manager.destroy();
				assertTrue(shadowOf(app).getBroadcastIntents().size() > before);
				lastManagerBroadcast = shadowOf(app).getBroadcastIntents().get(before).getAction();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static View row(Audio307327 screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void opensFromHomeListsItsExpandedTracksAndLoadsThemSavedNextTime() throws Exception {
		Audio307327 screen = open();
		// No saved list yet: the manager expands the .m3u entry and saves the result.
		assertEquals(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, lastManagerBroadcast);
		assertEquals(PlaylistStatus.SAVED, Audio307327_PlaylistManager.getStatus(app));
		assertEquals(app.getString(R.string.Audio307327_activity_title), screen.getSupportActionBar().getTitle());
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Takbir Raya Pagi", text(row(screen, 0), R.id.audio_row_title));
		assertEquals("Takbir Hari Raya Idul Fitri", text(row(screen, 1), R.id.audio_row_description));

		// Opened again within the day, the saved list is loaded as it is.
		Audio307327_PlaylistManager.setCurrentPlaylist(null);
		Audio307327 again = open();
		assertEquals(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastManagerBroadcast);
		assertEquals("Takbir Raya Malam", text(row(again, 1), R.id.audio_row_title));
	}

	@Test
	public void playsTheTappedTrackAndPausesFromTheControls() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Audio307327 screen = open();
		row(screen, 1).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("audio307327/takbir_2.wav", service.getCurrentItem().uri);
		assertEquals("Takbir Raya Malam", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.audio_row_indicator).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.prev).performClick();
		pump();
		assertEquals("audio307327/takbir_1.wav", service.getCurrentItem().uri);
		assertEquals("Takbir Raya Pagi", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void showsAnAssetsTagsFromTheRowsContextMenu() throws Exception {
		// Assets share the apk's descriptor, so a track is known by its offset in it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		DataSource asset;
		try (AssetFileDescriptor afd = app.getAssets().openFd("audio307327/takbir_1.wav")) {
			asset = DataSource.toDataSource("apk@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idul Fitri");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Audio307327 screen = open();

		assertTrue(row(screen, 0).showContextMenu());
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) ((android.app.AlertDialog) menu).getListView();
		assertEquals(app.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
		items.performItemClick(null, 0, 0);
		// The tags are read on the AsyncTask's thread, and delivered on the main one.
		for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Takbir Raya Pagi", text(info, R.id.title_text));
		assertEquals("Imam", text(info, R.id.artist_text));
		assertEquals("Idul Fitri", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Takbir Hari Raya Idul Fitri", text(info, R.id.description_text));
	}
}
