/*
 * Binds AudioService and SoundboardService the way the screens do and hands them a two-track asset
 * playlist. It then sends the same start intents that the controls build and checks player state,
 * position and the broadcasts sent. The shadow MediaPlayer reports every source as 2000 ms long
 * and records each source it gets. Time only moves when the main looper is idled, so finishTrack
 * ends a track at a known moment. A receiver collects STATE_CHANGED names and NOW_PLAYING_TEXT
 * values in order, so each test can compare the whole sequence of transitions.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";
	/**
	 * Every source reports this length. Idling the main looper for this long therefore plays a
	 * track to its end.
	 */
	private static final int TRACK_MS = 2000;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	/**
	 * This list holds every data source the player is prepared with, in order. The URL test
	 * compares it with the expected sources.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				// as the screens read it: valueOf throws on a missing or bad name
				states.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE")).name());
			} else {
				// Given the filter, any other action that arrives is NOW_PLAYING_TEXT_CHANGED.
				texts.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
			}
		}
	};

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ds);
			return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
		});
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		context.unregisterReceiver(receiver);
	}

	/** Binds as the screens' onStart does and hands over a list of the two first asset tracks. */
	private <T extends AudioService> T bind(Class<T> serviceClass, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		Intent start = new Intent(P + "audio.action.START", null, context, serviceClass);
		start.putExtra(P + "extra.PLAYER_TYPE", 0);
		// create runs onCreate. The binder's serviceReference then gives back the same instance,
		// which the test drives directly.
		T created = Robolectric.buildService(serviceClass, start).create().get();
		@SuppressWarnings("unchecked")
		T service = ((AudioBinder<T>) created.onBind(start)).serviceReference.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio307320/test", "Takbir");
		builder.repeatMode = repeat;
		builder.shuffleMode = shuffle;
		// Tracks are given as parallel arrays of uris, titles, descriptions and types; "asset"
		// marks packaged files.
		builder.addTracks(new String[] {"audio307320/takbir_1.wav", "audio307320/takbir_2.wav"},
				new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"asset", "asset"});
		service.setPlaylist(builder.build());
		// With start position 0 and autoplay off, binding alone plays nothing.
		// unknownStartAndNullIntentsAreIgnored relies on this when it expects the index to stay
		// -1.
		service.startPosition = 0;
		service.setAutoPlay(false);
		return service;
	}

	/** startService(intent) as onClick builds it, delivered to the bound instance. */
	private void send(Service service, String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, service.getClass());
		// Integer.MIN_VALUE marks an intent that carries no track extras, as pause, stop and next
		// send.
		if (trackIndex != Integer.MIN_VALUE) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
			intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		}
		// Every intent must return START_NOT_STICKY. The idle that follows runs the work the
		// service posted to the main looper.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void finishTrack() {
		// Moving the clock on by one track length makes the shadow player complete. The second
		// idle then runs whatever the completion posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
		idle();
	}

	@Test
	public void playsAdvancesPausesAndStopsATwoTrackList() {
		AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.isPrepared());
		assertEquals(TRACK_MS, service.getDuration());
		assertEquals("One", service.getNowPlayingText());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After 500 ms of looper time, the position reads exactly 500.
		assertEquals(500, service.getCurrentPosition());

		finishTrack(); // completion moves to track two
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Two", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		send(service, service.getPauseAction(), Integer.MIN_VALUE);
		assertTrue(service.isPaused());
		// An index of -1 resumes the paused track rather than restarting it.
		send(service, service.getPlayAction(), -1); // Play sends the current index: resumes
		assertTrue(service.isPlaying());
		send(service, service.getStopAction(), Integer.MIN_VALUE);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		// After a stop, the position reads -1 and the player is no longer prepared.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Each track change goes through Preparing and then Playing. Texts get one entry per
		// track, not one per state.
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		assertEquals(List.of("One", "Two"), texts);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
	}

	@Test
	public void repeatAndShuffleAtTheListsEnd() {
		AudioService off = bind(AudioService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// Starting on the last index, 1, makes the next completion reach the end of the list.
		send(off, off.getPlayAction(), 1);
		finishTrack();
		assertTrue("repeat off stops after the last track", off.isStopped());
		assertEquals(1, off.getPlaylist().getCurrentIndex());

		AudioService one = bind(AudioService.class, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		send(one, one.getPlayAction(), 1);
		finishTrack();
		assertTrue(one.isPlaying());
		assertEquals("one track replays itself", 1, one.getPlaylist().getCurrentIndex());
		send(one, one.getNextAction(), Integer.MIN_VALUE);
		// Under ONE_TRACK, Next on the last track leaves the index at 1.
		assertEquals("skip at the end stays without ALL_TRACKS", 1, one.getPlaylist().getCurrentIndex());

		AudioService all = bind(AudioService.class, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		send(all, all.getPlayAction(), 1);
		finishTrack();
		assertTrue(all.isPlaying());
		assertEquals("all tracks wraps to the first", "One", all.getCurrentItem().title);
		// Previous from the first track wraps to the last track under ALL_TRACKS.
		send(all, all.getPreviousAction(), Integer.MIN_VALUE);
		assertEquals("previous wraps back to the last", "Two", all.getCurrentItem().title);

		AudioService shuffled = bind(AudioService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		send(shuffled, shuffled.getNextAction(), Integer.MIN_VALUE); // stopped: only moves to the first in play order
		assertTrue(shuffled.isStopped());
		// Play is sent with the index that the shuffle picked, so the test does not depend on
		// which track came first.
		send(shuffled, shuffled.getPlayAction(), shuffled.getPlaylist().getCurrentIndex());
		String first = shuffled.getCurrentItem().title;
		finishTrack();
		assertTrue(shuffled.isPlaying());
		assertFalse("shuffle plays each track once", first.equals(shuffled.getCurrentItem().title));
		// With repeat OFF, the second completion stops playback, since both tracks have now been
		// played once.
		finishTrack();
		assertTrue(shuffled.isStopped());
	}

	@Test
	public void focusLossPausesAndRegainResumes() {
		AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		send(service, service.getPlayAction(), 0);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener listener =
				shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Regaining focus resumes playback only when the pause came from a focus loss.
		assertTrue(service.isPlaying());

		send(service, service.getPauseAction(), Integer.MIN_VALUE); // a user's pause is not resumed
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());

		send(service, service.getStopAction(), Integer.MIN_VALUE);
		assertNotNull("stop abandons focus", shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void urlTracksStreamUnlessTheOfflineCacheHoldsTheirFile() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registering the cache's binder for AudioCacheService makes AudioService's bindService
		// connect to this very instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		idle(); // the cache connection
		// The shadow player only records this source and never connects to it.
		String cachedUri = "http://127.0.0.1:8089/audio/cached.wav";
		File file = File.createTempFile("cached", ".wav");
		cache.setFilePath(cachedUri, file.getPath());
		// Giving the uri a file path and marking it playable makes it count as cached, so the
		// second track plays from the file.
		cache.setPlayable(cachedUri, true);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio307320/urls", "URLs");
		builder.addTracks(new String[] {"http://127.0.0.1:8089/audio/takbir_url.wav", cachedUri},
				new String[] {"Web", "Cached"}, new String[] {"", ""}, new String[] {"url", "url"});
		service.setPlaylist(builder.build());

		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		send(service, service.getNextAction(), Integer.MIN_VALUE);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		// The first track is handed to the player as its URL and the second as the local file
		// path.
		assertEquals(List.of(DataSource.toDataSource("http://127.0.0.1:8089/audio/takbir_url.wav"),
				DataSource.toDataSource(file.getPath())), sources);
	}

	@Test
	public void unknownStartAndNullIntentsAreIgnored() {
		AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// An unknown action and START both carry track extras but must not start playback. A null
		// intent must also return START_NOT_STICKY.
		send(service, P + "audio.action.UNKNOWN", 0);
		send(service, P + "audio.action.START", 0);
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
		idle();
		assertTrue(service.isStopped());
		assertTrue(states.isEmpty());
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void soundboardPlaysAClipAndStopsIt() {
		SoundboardService service = bind(SoundboardService.class, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		send(service, P + "soundboard.action.PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals("One", service.getNowPlayingText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		// Play on the clip that is already playing restarts it at 0 instead of going on from 800.
		send(service, P + "soundboard.action.PLAY", 0); // the playing clip restarts
		assertTrue(service.isPlaying());
		assertEquals(0, service.getCurrentPosition());
		send(service, P + "soundboard.action.STOP", Integer.MIN_VALUE);
		assertTrue(service.isStopped());
		// The restart adds no new states to the history.
		assertEquals(List.of("Preparing", "Playing", "Stopped"), states);
	}

	@Test
	public void aPausedSoundboardUrlClipPlaysOnWhereItPaused() {
		// This service is built without binding or a playlist, so the URL action alone supplies
		// the clip.
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		Intent url = new Intent(P + "soundboard.action.URL", null, context, SoundboardService.class);
		service.onStartCommand(url.putExtra(P + "extra.URL", "http://127.0.0.1:8089/audio/clip.wav"), 0, 1);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		send(service, P + "soundboard.action.PAUSE", Integer.MIN_VALUE);
		send(service, P + "soundboard.action.PLAY", Integer.MIN_VALUE);
		assertTrue(service.isPlaying());
		// PLAY after PAUSE goes on at the paused position, 800.
		assertEquals(800, service.getCurrentPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		send(service, P + "soundboard.action.PAUSE", Integer.MIN_VALUE);
		send(service, P + "soundboard.action.PLAY_IF_PAUSED", Integer.MIN_VALUE);
		assertTrue(service.isPlaying());
		// 800 plus 300 ms gives 1100, so PLAY_IF_PAUSED resumes from the pause just as PLAY does.
		assertEquals(1100, service.getCurrentPosition());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing"), states);
	}
}
