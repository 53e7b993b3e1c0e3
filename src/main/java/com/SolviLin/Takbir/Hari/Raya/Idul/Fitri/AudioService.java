/*
 * Owns at most one MediaPlayer at a time and a playback state machine (Stopped, Preparing,
 * Playing, Paused). Every state change is announced through setPlaybackState as a STATE_CHANGED
 * broadcast. Commands arrive as action intents in onStartCommand or as direct calls from a bound
 * screen. playItem releases any old player, builds a new one from the cached file, asset or URL,
 * and prepares it asynchronously; the prepared, completion and error listeners carry playback on
 * from there. While playing, the service holds audio focus through AudioFocusHelper and runs in
 * the foreground with a notification.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import playback.Player;
import playback.PlayerCapability;

/**
 * Plays the playlist a screen hands it through MediaPlayer. Screens bind it (START only binds),
 * drive it with the action intents and follow it through its broadcasts. The getters are called
 * from background threads, so they read volatile fields only and never the MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocus, Focused }

	/**
	 * Shared prefix for the action, broadcast and extra names, which screens and receivers must
	 * match exactly.
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";
	static final String ACTION_START = P + "audio.action.START";
	static final String ACTION_PLAY = P + "audio.action.PLAY";
	static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	static final String ACTION_STOP = P + "audio.action.STOP";
	static final String ACTION_SKIP = P + "audio.action.SKIP";
	static final String ACTION_REWIND = P + "audio.action.REWIND";
	static final String ACTION_URL = P + "audio.action.URL";
	static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
	static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
	static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = P + "broadcast.ERROR";
	static final String EXTRA_STATE = P + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
	static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	static final String EXTRA_URL = P + "extra.URL";
	static final String BROADCAST_CACHE_DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_CACHE_ALREADY_IN_CACHE = P + "AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
	static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	AudioFocusHelper focusHelper;
	/**
	 * Records what this service believes it holds; only requestFocus, releaseFocus and the focus
	 * callbacks change it.
	 */
	FocusState focusState = FocusState.NoFocus;
	volatile Player player;
	/**
	 * setPlaybackState mirrors this into the playlist's playerState.
	 */
	volatile PlaybackState playbackState = PlaybackState.Stopped;
	/** Offset in ms the next prepared track starts from; reset to 0 after every hand-over. */
	volatile int startPosition;

	private MediaPlayer mediaPlayer;
	private AudioFocusRequest builtFocusRequest;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText = "";
	private volatile boolean prepared;
	private volatile boolean streaming;
	/**
	 * -1 means unknown; onPrepared stores MediaPlayer's duration only when it is positive.
	 */
	private volatile int duration = -1;
	/**
	 * Position in ms at the last start, pause or seek. getCurrentPosition adds the time since
	 * playStartedAt while Playing.
	 */
	private volatile int positionBase;
	/**
	 * elapsedRealtime at the last start, resume or seek, so wall-clock changes do not shift the
	 * computed position.
	 */
	private volatile long playStartedAt;
	private volatile boolean autoPlay;
	/**
	 * Set by a focus-loss pause and cleared by a user pause or a resume, so regaining focus
	 * resumes only what the focus loss paused.
	 */
	private boolean resumeOnFocusGain;
	/**
	 * Whether startForeground is in effect, which tells pause and updateNotification whether there
	 * is a notification to touch.
	 */
	private boolean foreground;
	private String notificationText = "";
	private volatile AudioCacheService cacheService;

	/** The offline cache, whose files play instead of their URLs. */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Any other binder type leaves cacheService null. get() can also return null, in which
			// case playback keeps using URLs.
			if (binder instanceof AudioBinder) {
				cacheService = (AudioCacheService) ((AudioBinder<?>) binder).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** A track asked for with AUTOPLAY plays once the offline cache holds it, as "Play now" plays it. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist list = playlist;
			// Only a URI still present in the current playlist can start playback. A negative
			// index, or no playlist at all, makes the broadcast a no-op.
			int index = list != null ? list.indexOfUri(intent.getStringExtra(EXTRA_FROM_URI)) : -1;
			if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && index >= 0) {
				// Goes through play so the same-item checks apply, and a track that is already
				// playing is not restarted.
				play(new Intent(getPlayAction()).putExtra(EXTRA_TRACK_INDEX, index));
			}
		}
	};

	public AudioService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// Binding early lets getCachedFile find offline copies; until the connection arrives,
		// playback uses URLs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(BROADCAST_CACHE_DOWNLOADED);
		filter.addAction(BROADCAST_CACHE_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// On API 33 and above the receiver is registered as not exported, so only this app's own
		// broadcasts reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(cacheReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Tears down in the same order as stop, then undoes what onCreate bound and registered.
		releasePlayer();
		releaseFocus();
		hideNotification();
		onReleased();
		unbindService(cacheConnection);
		unregisterReceiver(cacheReceiver);
		cacheService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that only weakly references this service.
		return new AudioBinder<>(this);
	}

	/** Null, unknown and START intents are ignored. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			// NOT_STICKY means that if the process dies, the system does not restart the service
			// with a null intent.
			return START_NOT_STICKY;
		}
		// Compares with the getters rather than the constants, so a subclass that overrides
		// getPlayAction and the others changes which actions are accepted.
		if (action.equals(getPlayAction())) {
			play(intent);
		} else if (action.equals(getPauseAction())) {
			pause(true);
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getSkipAction())) {
			skip();
		} else if (action.equals(getRewindAction())) {
			rewind();
		} else if (action.equals(ACTION_URL)) {
			setUrl(intent);
		} else if (action.equals(ACTION_PAUSE_IF_PLAYING)) {
			pauseIfPlaying();
		} else if (action.equals(ACTION_PLAY_IF_PAUSED)) {
			playIfPaused(intent);
		}
		return START_NOT_STICKY;
	}

	//====================
	// Actions
	//====================

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	public String getNextAction() {
		return getSkipAction();
	}

	public String getPreviousAction() {
		return getRewindAction();
	}

	/**
	 * Plays the item at TRACK_INDEX; an invalid index means the current one, else the first. The
	 * same item resumes when paused and keeps playing when playing; without a playlist, a paused
	 * URL clip resumes.
	 */
	void play(Intent intent) {
		Playlist list = playlist;
		// Without tracks, only a paused player, such as a clip started by setUrl, can be resumed.
		if (list == null || list.size() == 0) {
			if (playbackState == PlaybackState.Paused && mediaPlayer != null) {
				resume();
			}
			return;
		}
		int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
		if (!list.isValidIndex(index)) {
			// For example, index -1 with current index 3 of 5 plays item 3; with no valid current
			// index it plays item 0.
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}
		AudioItem item = list.getItem(index);
		// The cursor moves before the same-item check, so the list points at the requested item
		// even when nothing restarts.
		list.setCurrentIndex(index);
		// The same item with a Stopped state falls through to playItem and starts again.
		if (mediaPlayer != null && AudioItem.areSame(item, currentItem)) {
			if (playbackState == PlaybackState.Paused) {
				resume();
				return;
			}
			if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
				return;
			}
		}
		playItem(item);
	}

	/** userRequest false is a focus loss, resumed when focus comes back. */
	void pause(boolean userRequest) {
		if (playbackState != PlaybackState.Playing || mediaPlayer == null) {
			return;
		}
		// The position is captured before pausing, so getCurrentPosition freezes at the paused
		// spot.
		positionBase = mediaPlayer.getCurrentPosition();
		mediaPlayer.pause();
		resumeOnFocusGain = !userRequest;
		setPlaybackState(PlaybackState.Paused);
		// stopForeground(false) drops foreground status but leaves the notification shown.
		if (foreground) {
			stopForeground(false);
			foreground = false;
		}
	}

	void skip() {
		Playlist list = playlist;
		// next returning false means the cursor did not move, so nothing changes.
		if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
			changeTrack(list.getCurrentItem());
		}
	}

	void rewind() {
		Playlist list = playlist;
		if (list != null && list.previous()) {
			changeTrack(list.getCurrentItem());
		}
	}

	/** Stopped only moves the cursor; otherwise the new track plays. */
	private void changeTrack(AudioItem item) {
		if (playbackState == PlaybackState.Stopped) {
			// The broadcast carries no extras, and currentItem keeps the old track; receivers read
			// the new cursor from the shared playlist.
			sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		} else {
			playItem(item);
		}
	}

	void stop() {
		// The player is released before focus and the notification. Stopped is then broadcast, and
		// stopSelf ends the started service, although a bound screen still keeps it alive.
		releasePlayer();
		releaseFocus();
		hideNotification();
		setPlaybackState(PlaybackState.Stopped);
		onStopped();
		stopSelf();
	}

	/** Plays the URL in the URL extra on its own, outside the playlist. */
	void setUrl(Intent intent) {
		String url = intent.getStringExtra(EXTRA_URL);
		if (url == null || url.length() == 0) {
			return;
		}
		// The clip is not added to the playlist. On completion the playlist's current item differs
		// from it, so playback stops instead of advancing.
		AudioItem item = AudioItem.empty();
		item.uri = url;
		item.title = url;
		item.type = AudioItem.TrackType.URL;
		playItem(item);
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	private void resume() {
		// start does not wait for the focus result, so playback resumes even when the request is
		// refused.
		requestFocus();
		mediaPlayer.start();
		// The clock restarts at the resume, while positionBase still holds where the pause
		// stopped.
		playStartedAt = SystemClock.elapsedRealtime();
		resumeOnFocusGain = false;
		setPlaybackState(PlaybackState.Playing);
		showNotification();
	}

	//====================
	// Player
	//====================

	/** Starts preparing item from its asset, its cached file or its URL. */
	private void playItem(AudioItem item) {
		// Clears the old player and resets position and duration before currentItem changes, so
		// the getters never pair the old track's numbers with the new item.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title));
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		requestFocus();
		MediaPlayer mp = new MediaPlayer();
		mediaPlayer = mp;
		mp.setAudioAttributes(getAudioAttributes());
		// PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off; it needs the WAKE_LOCK
		// permission.
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnPreparedListener(preparedListener);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		mp.setOnSeekCompleteListener(seekCompleteListener);
		try {
			String cachedFile = getCachedFile(item);
			// A cached file counts as local, so streaming is true only for an uncached http(s)
			// URI.
			streaming = cachedFile == null && item.isWebUrl();
			if (cachedFile != null) {
				mp.setDataSource(cachedFile);
			} else if (item.isAsset()) {
				Playlist list = playlist;
				String folder = list != null ? list.folder : null;
				// Asset paths are relative to the playlist folder. For example, folder "songs"
				// with uri "a.mp3" opens "songs/a.mp3", and an empty folder opens the uri alone.
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor can be closed once setDataSource has returned.
					afd.close();
				}
			} else {
				mp.setDataSource(item.uri);
			}
			onSourceSet(item.uri);
			// Preparing is broadcast before prepareAsync, so listeners never see Playing ahead of
			// Preparing.
			setPlaybackState(PlaybackState.Preparing);
			updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			showNotification();
			// Returns at once; preparedListener continues when the data is ready, and
			// errorListener runs if preparation fails.
			mp.prepareAsync();
		} catch (Exception e) {
			// Any failure to open the source, such as a missing asset or a malformed URI, ends in
			// Stopped with an ERROR broadcast.
			fail();
		}
	}

	/** The file the offline cache holds for item, or null. */
	private String getCachedFile(AudioItem item) {
		AudioCacheService cache = cacheService;
		// Only downloadable items are looked up; assets and live streams always play from their
		// own source.
		if (cache == null || !item.isDownloadable() || !cache.isCached(item.uri)) {
			return null;
		}
		String path = cache.getFilePath(item.uri);
		// A record that says cached but whose file is gone falls back to the URL.
		return new File(path).exists() ? path : null;
	}

	private void fail() {
		AudioItem item = currentItem;
		releasePlayer();
		releaseFocus();
		hideNotification();
		setPlaybackState(PlaybackState.Stopped);
		Intent intent = newBroadcast(BROADCAST_ERROR);
		// The message is audio_error_playing formatted with the track title, or with "" when there
		// is no item.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, item != null ? item.title : ""));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		// Clearing these fields first makes the getters report no position and no duration while
		// the old player is torn down.
		player = null;
		prepared = false;
		duration = -1;
		positionBase = 0;
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			AudioItem item = currentItem;
			int length = mp.getDuration();
			// A non-positive duration, such as a live stream's, is stored as -1.
			duration = length > 0 ? length : -1;
			player = new Player(mp, !item.type.isLiveStream());
			// Seeks only when an offset was set and the player supports seeking. For example,
			// startPosition 30000 starts 30 s in and positionBase follows; otherwise playback
			// starts at 0.
			if (startPosition > 0 && player.supports(PlayerCapability.SEEK_TO)) {
				mp.seekTo(startPosition);
				positionBase = startPosition;
			}
			// Cleared in every case so that the offset never carries over to the next track.
			startPosition = 0;
			prepared = true;
			// Order: start the player, stamp the clock, run the subclass hooks, then broadcast
			// Playing.
			mp.start();
			playStartedAt = SystemClock.elapsedRealtime();
			onSourceLoaded(item.uri, duration);
			onStarted();
			AudioService.this.onPrepared(mp);
		}
	};

	/** Moves on per the playlist's repeat mode; Stopped when the list cannot advance. */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			onCompleted();
			Playlist list = playlist;
			// Advances only while the cursor still points at the track that finished; otherwise,
			// or when next refuses, the service stops.
			if (list != null && AudioItem.areSame(list.getCurrentItem(), currentItem)
					&& list.next(Playlist.AdvanceReason.AUTOMATIC)) {
				playItem(list.getCurrentItem());
			} else {
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail();
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Ignores callbacks from a replaced player or one not yet prepared. The new base is
			// the position the player reports, which can differ from the requested ms.
			if (mp == mediaPlayer && prepared) {
				positionBase = mp.getCurrentPosition();
				playStartedAt = SystemClock.elapsedRealtime();
			}
		}
	};

	/** The base starts Playing and shows the notification; the player is already started. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	public void seekTo(int msec) {
		Player p = player;
		// Without a prepared player or SEEK_TO support, the request is dropped and no broadcast is
		// sent.
		if (p == null || !p.supports(PlayerCapability.SEEK_TO)) {
			return;
		}
		p.seekTo(msec);
		// The base and clock are set at once so the position is right before onSeekComplete
		// reports the exact value.
		positionBase = msec;
		playStartedAt = SystemClock.elapsedRealtime();
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, msec);
		sendBroadcast(intent);
	}

	//====================
	// State
	//====================

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		Playlist list = playlist;
		if (list != null) {
			// The shared playlist carries the state too, so a screen holding the playlist can read
			// it without the service.
			list.playerState = state;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		AudioItem item = currentItem;
		if (item != null) {
			// CURRENT_ITEM is left out until a track has been chosen.
			intent.putExtra(EXTRA_CURRENT_ITEM, item);
		}
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limited to this app's package, so other apps do not receive playback broadcasts.
		intent.setPackage(getPackageName());
		return intent;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** True while the current item plays from its web URL (a cached file is not streamed). */
	public boolean isStreaming() {
		return streaming;
	}

	/** In ms; -1 when no position is known. */
	public int getCurrentPosition() {
		if (!prepared) {
			return -1;
		}
		long position = positionBase;
		if (playbackState == PlaybackState.Playing) {
			// For example, positionBase 10000 after 2500 ms of Playing gives 12500. With a
			// duration of 12000 the result is capped at 12000.
			position += SystemClock.elapsedRealtime() - playStartedAt;
		}
		int length = duration;
		// When the duration is unknown (-1), the position is not capped.
		return (int) (length > 0 ? Math.min(position, length) : position);
	}

	/** In ms; -1 when unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		return duration;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps the instance (the screen and the service share it); never starts playback. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** "" when there is no track. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Stored only: an explicit PLAY always plays. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getTitle() {
		String text = nowPlayingText;
		// Falls back to the app name until a track has set the now-playing text.
		return text.length() > 0 ? text : getString(R.string.app_name);
	}

	//====================
	// Focus
	//====================

	int focusGain() {
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	int streamType() {
		return AudioManager.STREAM_MUSIC;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setLegacyStreamType(streamType()).build();
	}

	/** Built once, so requesting and abandoning use the same instance (API 26 and above). */
	AudioFocusRequest buildFocusRequest() {
		if (builtFocusRequest == null) {
			builtFocusRequest = new AudioFocusRequest.Builder(focusGain())
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return builtFocusRequest;
	}

	/** focusState changes only when the helper reports success. */
	void requestFocus() {
		if (focusState == FocusState.Focused || focusHelper == null) {
			return;
		}
		// API 26 and above use the built AudioFocusRequest; older versions use the listener form
		// with the gain as duration hint.
		boolean granted = Build.VERSION.SDK_INT >= 26
				? focusHelper.requestFocus(buildFocusRequest())
				: focusHelper.requestFocus(focusGain());
		if (granted) {
			focusState = FocusState.Focused;
		}
	}

	void releaseFocus() {
		if (focusState != FocusState.Focused || focusHelper == null) {
			return;
		}
		boolean abandoned = Build.VERSION.SDK_INT >= 26
				? focusHelper.abandonFocus(buildFocusRequest())
				: focusHelper.abandonFocus();
		// A failed abandon leaves focusState Focused, so a later releaseFocus tries again.
		if (abandoned) {
			focusState = FocusState.NoFocus;
		}
	}

	void onFocusGained() {
		focusState = FocusState.Focused;
		// Resumes only after a focus-loss pause; a user pause stays paused.
		if (resumeOnFocusGain && playbackState == PlaybackState.Paused && mediaPlayer != null) {
			resume();
		}
	}

	void onFocusLost(boolean transientLoss) {
		// A transient loss keeps focusState Focused, so a later requestFocus skips asking again.
		if (!transientLoss) {
			focusState = FocusState.NoFocus;
		}
		// Pauses with userRequest false, which sets resumeOnFocusGain so that onFocusGained can
		// resume.
		pause(false);
	}

	//====================
	// Notification
	//====================

	void updateNotification(String text) {
		notificationText = text;
		// When the service is not in the foreground, only the text is stored, and the next
		// showNotification uses it.
		if (foreground) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.notify(NOTIFICATION_ID, buildNotification());
		}
	}

	/** Makes the service foreground with the notification. */
	void showNotification() {
		// Called on each prepare, start and resume; repeating startForeground with the same id
		// replaces the one notification.
		startForeground(NOTIFICATION_ID, buildNotification());
		foreground = true;
	}

	private void hideNotification() {
		// true removes the notification together with the foreground state.
		stopForeground(true);
		foreground = false;
	}

	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists does not duplicate it, so it is created again
			// on every build.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW));
		}
		Playlist list = playlist;
		Intent open = new Intent();
		// Tapping opens the playlist's owner screen by class name, or HomeActivity when there is
		// none. SINGLE_TOP reuses that screen if it is already on top.
		open.setClassName(this, list != null && list.ownerClassName != null ? list.ownerClassName : HomeActivity.class.getName());
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_IMMUTABLE is required for PendingIntents on apps targeting API 31 and above.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}

	//====================
	// Hooks for subclasses
	//====================

	protected void onStarted() {
	}

	/**
	 * Empty hooks the service calls at fixed points. onSourceSet runs after the data source is
	 * set, onSourceLoaded then onStarted once prepared, onCompleted at track end, onStopped from
	 * stop, and onReleased from onDestroy.
	 */
	protected void onCompleted() {
	}

	protected void onSourceSet(String url) {
	}

	protected void onSourceLoaded(String uri, long duration) {
	}

	protected void onStopped() {
	}

	protected void onReleased() {
	}
}
