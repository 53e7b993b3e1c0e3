/*
 * Shows a list of audio tracks with a bar of music controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * either built at once from string-array resources or, when those resources are expandable,
 * loaded, expanded and saved by Audio307320_PlaylistManager, whose answers come back as broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it; in between, the playlist field, audioService and cacheService are the shared
 * state that every handler reads. The service reports playback through broadcasts to
 * AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons only
 * while the service is playing this activity's list. Track-info and ringtone requests run as
 * chains of dialogs, permission prompts and background tasks, and they carry their target between
 * steps in pending fields.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-click and track-menu listener. onCreate passes this to
 * every control button, and refreshList passes it three times to TrackListAdapter, so all list and
 * button events end up in the methods below.
 */
public class Audio307320 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * onStart sends this action to bind AudioService, together with PLAYER_TYPE_MUSIC_PLAYER in
	 * EXTRA_PLAYER_TYPE.
	 */
	private static final String ACTION_AUDIOSERVICE_START = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START";
	/**
	 * AudioService sends these five broadcasts. onStart registers AudioServiceReceiver for them
	 * and onStop unregisters it, so they are only seen while the activity is started.
	 */
	private static final String AUDIO_BROADCAST_STATE_CHANGED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED";
	private static final String AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_BROADCAST_POSITION_CHANGED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED";
	private static final String AUDIO_BROADCAST_TRACK_CHANGED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED";
	private static final String AUDIO_BROADCAST_ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR";
	/**
	 * These keys are read from the service broadcasts and put on play intents. EXTRA_TRACK_INDEX
	 * tells the service which playlist position to start.
	 */
	private static final String EXTRA_PLAYSTATE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX";
	/**
	 * Result broadcasts from SetRingtoneService. SetRingtoneReceiver is registered for both of
	 * them.
	 */
	private static final String ACTION_SET_RINGTONE_SUCCESS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR";
	/**
	 * Replies from the playlist manager to load, expand and save requests, all handled in
	 * PlaylistManagerReceiver.onReceive. EXTRA_STATUS carries a PlaylistStatus name on the error
	 * broadcast.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";
	/**
	 * These intents go to AudioCacheService only when cacheService is null, that is, while the
	 * cache service is not bound. EXTRA_FROM_URI names the track uri.
	 */
	private static final String ACTION_AUDIOCACHE_DOWNLOAD = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD";
	private static final String ACTION_AUDIOCACHE_DELETE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY";
	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences(0), which savePreferences uses for listIndex, playerState and currentTrack.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity";

	private static final int PLAYER_TYPE_MUSIC_PLAYER = 0;

	/**
	 * Each of these values is stored in pendingPermissionType and also passed as the requestCode
	 * to requestPermissions, so onRequestPermissionsResult can switch on it.
	 * PERMISSION_REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system
	 * write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * IDs for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int ADVANCED_TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Group IDs for context menu entries. Every entry uses the track's playlist position as its
	 * item ID, so onContextItemSelected reads the action from the group and the track from the
	 * item ID.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_OFFLINE = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_CLEAR_PLAYABLE = 19;

	private static boolean sFlagEnabled = true;
	/**
	 * isParentReachable asks this shared checker with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set by playerConnection when the bind completes, and set to null only in onDestroy. Nearly
	 * every use checks it for null first, because clicks and broadcasts can arrive before the
	 * bind.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection and cleared in onStop. Handlers call it directly when it is set, and
	 * otherwise send intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the bind it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by fillTrackInfo or the TrackInfoCallback in
	 * onPrepareDialog. onSaveInstanceState writes them and onCreate reads them back, so the dialog
	 * can be drawn again after recreation without fetching.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while PROGRESS_DIALOG is shown. It is saved as a
	 * parcelable, so after recreation the progress dialog comes back and onPrepareDialog starts
	 * the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * the completion paths set it to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last live stream whose metadata fetch failed with a bad response or parse
	 * error. isNewBadHtml compares against it, so asking again for that stream opens the dialog
	 * with empty metadata instead of fetching. It is also kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to expand them. It decides whether
	 * onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. The first of refreshList or onServiceConnected
	 * that sees it together with a bound service may start track 0, and then clears it.
	 */
	private boolean initialLaunch;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is null until onCreateOptionsMenu runs, or when needRefresh is
	 * false. progressPending remembers a spinner request made before the item exists.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true when the playlist is expandable,
	 * and it survives recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The activity's own list. It may be replaced by the service's instance when both hold the
	 * same list (onServiceConnected), or by the manager's list after a load or expand.
	 */
	private Playlist playlist;
	private CacheQueryTask cacheHelper;
	/**
	 * View references are looked up lazily by the setters. onStop clears seekBar and
	 * trackTitleView so they are found again; playTrack clears trackTitleView so updatePlayerUi
	 * rewrites the title.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen; onCreate replaces it with ListeningText.getDefaultId. The share
	 * fallback text depends on it.
	 */
	int themeColor = -1;
	/**
	 * -1 means no ringtone request is pending. These two fields hold the ringtone kind and track
	 * position across the confirm dialog, the permission prompt and the system settings screen,
	 * and every ending path sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * A single Toast that showToast creates once and then reuses, updating its text for each new
	 * message.
	 */
	private Toast toast = null;
	/**
	 * Starting tints, replaced by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int iconColor = -536870913;
	private int indicatorOffColor = -536870913;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, and onStart skips binding while either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility the blinker applies on its next tick. It flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread. showTrackInfo and the asset error path use it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read from the default display in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the
	 * service's list before the UI trusts either.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service object, so this cast works only when the
			// service runs in this process.
			audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// When the service is already paused at connect time, the blinking time display starts
			// at once rather than waiting for a Paused broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If the service holds a non-empty list that isSameAs this one, the activity adopts
			// the service's instance, so both share one current index and player state. The
			// adapter is switched to it as well.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no list or an empty one, so it gets this activity's list
					// without autoplay and starting at position 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// On a fresh launch, track 0 starts once, by the same rule as refreshList. The flag
				// is cleared so a later reconnect or refreshList does not start it again.
				if (initialLaunch) {
					// && binds tighter than ||, so track 0 plays when the service is stopped, or
					// when it is paused on a different list. When it is paused on this same list,
					// nothing starts.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(0);
					}
					initialLaunch = false;
				}
			}
			// The indicators show the modes from preferences, not the service's, because
			// getShuffleMode and getRepeatMode read preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it switches the service to this activity's cache
	 * file, then runs CacheSyncTask to bring cache states in line with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// switchCache runs before the sync task, so the task reads entries from
			// "Audio307320_cache.dat" and not from whatever cache the service had open.
			cacheService.switchCache("Audio307320_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio307320.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Only the bound flag and cacheHelper are reset here; onStop is where cacheService
			// itself is set to null.
			cacheHelper = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick shows the label if blinkVisible is set and hides it otherwise, then flips the
		// flag, so repeated ticks alternate the label on and off.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current-time label to the service's position, then posts itself again
	 * after 1000 ms while the service is playing. Once playback stops the chain ends, and
	 * updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none yet. The label then reads 0:00,
					// and the same -1 is passed to the seek bar.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//====================
	// Inner Classes
	//====================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * This receiver's onReceive does nothing with any intent it gets.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Receives the five AudioService broadcasts registered in onStart and mirrors playback state
	 * into the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped while the service plays another list, or when either side is
			// null, so this screen never shows another list's position or state.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if (AUDIO_BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_PLAYSTATE);
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Enum.valueOf throws if the extra is missing or holds a name that PlaybackState
				// does not declare.
				AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
				switch (playState) {
				// A new track is loading: its title is shown, the pause button is shown, blinking
				// stops with the label visible, and the time resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					// updatePlayerUi sets the seek bar maximum to the duration and restarts
					// progressUpdater.
					updatePlayerUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					// While paused, the play button shows again and the blinker flashes the
					// current time.
					updatePlayPauseButtons(false);
					// Blink the current time display.
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					// The seek bar may be null after onStop cleared it, so it is looked up again
					// before it is reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// The title is blanked unless it already shows the no-track text, so a stopped
					// player leaves neither stale track text nor a blank where no-track was shown.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				default:
					// Do nothing.
				}
				// Rows redraw so any per-row playing state follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (AUDIO_BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// A seek by the service moves the bar and the label together. A missing extra
					// counts as 0.
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTime(timeText);
				}

			} else if (AUDIO_BROADCAST_TRACK_CHANGED.equals(action)) {

			} else if (AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text shows the no-track string. Non-empty text is also
				// blanked while the service is stopped, unless the title currently reads no-track;
				// for example, with the service stopped and "Song" on screen, the title is cleared
				// rather than replaced.
				if (text == null || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);

			} else if (AUDIO_BROADCAST_ERROR.equals(action)) {
				// An error message replaces the title only when the broadcast carries one.
				String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}

	}

	/**
	 * Builds the share text for one item. For title T, artist R and year Y with no album, it
	 * builds "T (R, Y)"; for a web url the uri is appended after a space. With no title it uses
	 * the uri, or empty text. The result is always passed through the listening_to format.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isWebUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Entry point for setting a ringtone, notification or alarm sound once write settings is
	 * allowed. It stores the target first, because the prompt answer arrives later in
	 * onRequestPermissionsResult keyed by permissionType. If the permission is already held, it
	 * calls setRingtone at once and clears the target.
	 */
	private void requestStoragePermission(int permissionType, int position) {
		pendingPermissionType = permissionType;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, the confirm dialog explains why
			// before the system prompt. OK makes the request; Cancel or dismissing the dialog
			// drops the pending target.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// showConfirmDialog wires the same listener to OK and Cancel, so the
						// default branch is the Cancel path.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio307320.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {
			// Only the three storage codes map to ringtone types; any other value only clears the
			// pending target.
			switch (permissionType) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file. maxAgeMillis limits how
	 * old that file may be, for example 24*60*60*1000 = 86,400,000 ms for one day. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.LOAD",
				null, this, Audio307320_PlaylistManager.class);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
				"Audio307320_playlist.json");
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets the dialog fields for a live stream. info is compared by reference with
	 * ShoutcastInfo.empty(), so only a fetched result fills the stream section. Artist, album and
	 * year are always blanked here, and onPrepareDialog hides their sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// When the stream reports a song, the title becomes the item title, a blank line,
				// then the song, for example "Radio" then "Song" two lines below.
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A nonzero status reads as online. The current, unique, peak and max listener counts
			// and the bitrate follow, one per line.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a live-stream info fetch. The task and pending item are cleared at once, so a state
	 * save no longer restores the progress dialog. The dialog swap is posted to the handler,
	 * because the callback that calls this may not run on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ADVANCED_TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the button with the full icon colour; every other mode sets the shuffle
	 * drawable back and uses the dimmer off colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, persists it, and
	 * optionally toasts the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When the service shares the same Playlist instance, it was already shuffled above,
			// so hasSameOrder is true and it is not shuffled a second time. A separate instance
			// whose order differs, or any service list when playlist is null, is shuffled on its
			// own.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so a getShuffleMode call right after this returns the new
		// mode.
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFS, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Tints the repeat indicator: OFF uses the off colour, and ONE_TRACK switches to the
	 * repeat-one drawable. ALL_TRACKS shows the plain repeat drawable in the full icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and to the activity's list, persists it with a
	 * synchronous commit, and optionally toasts the message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFS, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener handles both OK and Cancel, so callers switch on which; back or an outside tap
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service is playing this activity's list; otherwise
		// the play button shows. Exactly one of the two is visible at a time.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewBadHtml(String html) {
		// A null html is never new. With lastBadHtml still null, every non-null uri counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * On API 23 and above, setting a ringtone first needs the write-settings grant, which only the
	 * system settings screen can give. OK opens that screen for this package, and onActivityResult
	 * resumes the chain with requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position) {
		pendingPermissionType = permissionType;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionType = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPosition = -1;
			}
		});
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Both callers assign playlist to loadedPlaylist first, so the isIdentical check compares
		// the service's list with the newly loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();
				if (!servicePlaylist.isIdentical(playlist)) {
					// The service plays some other list, so it keeps its list and state and the
					// method returns early.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// If the service's own index still points at its current item, that index is
					// used. Otherwise the current item is looked up in the loaded list, first as
					// an item and then by uri. For example, an item moved from index 3 to 5 is
					// found at 5 by indexOf.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or an out-of-range index leaves the loaded list's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's player state, so savePreferences
				// records the real state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the single shared Toast is updated and shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no swatch: the icon color is then taken from the text color of the
	 * toolbar theme, or left as it is when no toolbar theme resolves. indicatorOffColor is a
	 * dimmer variant derived from the icon color. Shuffle and repeat get the off color here, and
	 * their update methods retint them by mode later.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, toolbarTheme));
			}
		} else {
			iconColor = color;
		}
		indicatorOffColor = iconColor;
		int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			indicatorOffColor = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, themeResId), iconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, and that the
	 * position holds an item. Live streams cannot be used, and ringtones are refused on devices
	 * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the ringtone type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					// A live stream has no fixed file to copy, so the user is told why instead.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up only when no reference is held; a missing view makes this a no-op.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the current index, then sends the play action with EXTRA_TRACK_INDEX. This happens
	 * only when the adapter has an item at that position and the service is bound; otherwise only
	 * the index moves.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing trackTitleView makes updatePlayerUi look the view up and write the
			// now-playing text again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The play intent doubles as the bind intent when no connection exists yet, and
				// onServiceConnected then refreshes the UI.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names, and any other value throws. setRingtone is
	 * called with just these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * statusText records the shown title, so broadcasts can compare it with the no-track string
	 * and onSaveInstanceState can keep it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands the manager an empty playlist that carries this list's ID, source, current modes and
	 * owner class through the static setPlaylist, then sends the resource array IDs for it to
	 * expand. SAVE_AFTER_EXPANDING asks the manager to write the result, and the spinner stays
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio307320_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio307320/playlist_790267_647135_307320";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio307320_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio307320_track_files);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio307320_track_titles);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio307320_track_descriptions);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio307320_track_types);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
				"Audio307320_playlist.json");
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The adapter is created once with this activity as all three listeners; later calls only swap
	 * the playlist. The list then scrolls to the listIndex that savePreferences stored, 0 if none.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio307320));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// This applies the same first-launch rule as onServiceConnected. Whichever runs first
			// with a bound service decides, and the cleared flag stops the other.
			if (initialLaunch && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				initialLaunch = false;
			}
		}
	}

	/**
	 * A stored preference always wins, and OFF is the default when none was stored. The fallback
	 * to the playlist, then the service, then OFF applies only when the preferences object itself
	 * is null. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFS, 0);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode: the stored PLAYLIST_MODE wins and defaults to SEQUENTIAL, and
	 * the playlist and service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFS, 0);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row so refreshList can scroll back to it; -1, meaning no
	 * fully visible row, is stored as 0. The player state and current track are also stored when a
	 * playlist exists. Nothing is saved before the layout manager exists.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a list is loaded, and the service's list isSameAs this
	 * one. Most controls use it to decide between commanding the service and only moving the local
	 * cursor.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23, write-settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available, and only PHONE_TYPE_NONE counts as no
		// telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu is not built yet, the request is held in progressPending, and
	 * onCreateOptionsMenu shows the spinner once refreshItem exists.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the spinner and any held request, so a later menu build does not show a stale
	 * spinner.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up on every call, because onStop clears it. It is enabled only while
	 * the service plays this list; a prepared track sets max, position, labels and title, and
	 * restarts progressUpdater if playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when no view reference is held, which happens
					// after onStop or playTrack cleared it, so a broadcast title already on screen
					// is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act: they seek the service when it plays this list, and
				// otherwise only move the label. Programmatic setProgress calls pass fromUser
				// false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current list to the manager through the static setPlaylist before the SAVE intent.
	 * The manager answers with PLAYLIST_SAVED, which the receiver ignores.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.SAVE",
				null, this, Audio307320_PlaylistManager.class);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
				"Audio307320_playlist.json");
		Audio307320_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the row position as its item ID.
	 * The cache entries depend on the cache state: cancel while downloading, clear when cached, or
	 * download-and-play and download-only otherwise. Pause and Stop appear only for the current
	 * track of a list the service is playing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int trackInfoItemId = position;
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackInfoItemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without telephony, matching the refusal in
			// setRingtone.
			if (ringtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Cache entries are offered only for downloadable items that are not live streams.
			// With no bound cache service, both download entries show, because no state can be
			// read.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheService != null && cacheService.isCached(item.uri)) {
					menu.add(CONTEXT_MENU_GROUP_CACHE_CLEAR_PLAYABLE, position, 0, R.string.audio_context_menu_clear_cache);
				} else {
					menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
				}
			}
			menu.add(CONTEXT_MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
			menu.add(CONTEXT_MENU_GROUP_PLAY_NEXT, position, 0, R.string.audio_context_menu_play_next);
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
				menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			}
			// The reset-position entry needs both services, because its handler resets the cached
			// progress and may seek the player.
			if (audioService != null && cacheService != null) {
				menu.add(CONTEXT_MENU_GROUP_OFFLINE, position, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307320_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The names of possible parent activities come from a string-array resource, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the system write-settings screen resumes the ringtone chain with the storage
	 * step if the grant was given and a target is still pending; a refusal drops the target. Every
	 * request code is still passed on to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingPermissionType, pendingPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPosition = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play sends the play action for the current index, or 0 with no
	 * playlist. Prev and Next command the service when it plays this list, and otherwise only move
	 * this list's cursor and redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this list before the play intent, so the index in
					// EXTRA_TRACK_INDEX refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_MUSIC_PLAYER);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						// Update presentation of list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Update presentation of list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode stored in
				// preferences.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting the
				// new mode each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item ID is the row position set in onCreateTrackContextMenu, and an ID of -1 goes
	 * straight to super. Each known group is marked handled even when a null check stops it from
	 * acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isHandled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				isHandled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean isStreaming = audioItem.type.isLiveStream();
						// Storing the item and showing PROGRESS_DIALOG is all that happens here;
						// onPrepareDialog for that dialog starts the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_RINGTONE:
				isHandled = true;
				if (ringtoneMenuEnabled) {
					// Ringtone chain: the write-settings grant comes first when it is missing,
					// then the storage permission, then setRingtone. The position rides along in
					// pendingPosition.
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				isHandled = true;
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				isHandled = true;
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				isHandled = true;
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = formatNowPlaying(audioItem);
							// An empty formatted text falls back to the listening_to format with
							// the ListeningText default.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ListeningText.getText(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
				isHandled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A bound cache service is called directly; otherwise an intent starts
						// AudioCacheService with EXTRA_AUTOPLAY true.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							// Add the item to the queue and start downloading
							// automatically.
							Intent intent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_ONLY:
				isHandled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							// Add the item to the queue without playing it.
							Intent intent = new Intent(ACTION_AUDIOCACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
				isHandled = true;
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_CLEAR_PLAYABLE:
				isHandled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Remove the item from the cache.
							Intent intent = new Intent(ACTION_AUDIOCACHE_DELETE, null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// PLAY_NOW and PLAY_NEXT both start the chosen track at once through playTrack.
			case CONTEXT_MENU_GROUP_PLAY_NOW:
				isHandled = true;
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PLAY_NEXT:
				isHandled = true;
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				isHandled = true;
				if (audioService != null) {
					if (playlist != null) {
						// Acts only if the row is still the current track of the list the service
						// plays, since the menu may have been built before the track changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				isHandled = true;
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Resets the stored playback position of a row. For the current track of the playing
			// list, the player also seeks to 0. Without a cache service, only that seek can
			// happen, so rows are redrawn only when something changed.
			case CONTEXT_MENU_GROUP_OFFLINE:
				isHandled = true;
				if (audioService != null && playlist != null) {
					boolean refresh;
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						// Update presentation of list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
		}
		// Any group not matched above is passed on to super.
		if (!isHandled) {
			isHandled = super.onContextItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * Sets up controls, list and theme, restores dialog and status state, then obtains the
	 * playlist. If the manager is already busy, it only waits for its broadcast; if the list is
	 * expandable, it asks for a load; otherwise it builds the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the activity title -- this is also used in analytics events.
		setToolbarTitle(R.string.Audio307320_activity_title);

		// Set up buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. If inflation yields no view, the stub is
		// hidden so it takes no space.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Set up the list of tracks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Every row has the same size, so the list skips re-measuring itself when its content
		// changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor starts at -1, so this always picks the default ListeningText ID on creation.
		if (themeColor == -1) {
			themeColor = ListeningText.getDefaultId(this);
		}

		boolean postInitTrackInfo = false;
		// Restores the dialog and title state from onSaveInstanceState. A pending item restores
		// the progress dialog and its fetch, while showingTrackInfo restores the info dialog.
		if (savedInstanceState != null) {
			// Show the track info dialog upon restore, if necessary.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			postInitTrackInfo = showingTrackInfo;
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				postInitTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh creation may auto-start track 0; a restored activity keeps whatever the
		// service is doing.
		initialLaunch = savedInstanceState == null;

		// A load or expand is already running, possibly from before recreation. No new request is
		// sent; on a fresh start, needRefresh and playlistExpandable are computed, and the spinner
		// is shown if an expand is running.
		if (Audio307320_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio307320_track_types,
					R.array.Audio307320_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio307320_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio307320_track_types,
				R.array.Audio307320_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// One day (86,400,000 ms) is the normal maximum age of the saved list; 0 is passed
				// instead when a track info dialog is being restored.
				long maxAgeMillis = !showingTrackInfo && !postInitTrackInfo
					? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// Get the playlist from a static resource.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A non-expandable list is built synchronously from the four resource arrays,
				// using the stored modes, and shown immediately without the manager.
				builder.id =
					"Audio307320/playlist_790267_647135_307320";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio307320_track_files,
					R.array.Audio307320_track_titles,
					R.array.Audio307320_track_descriptions,
					R.array.Audio307320_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dispDefault = wm.getDefaultDisplay();
		if (dispDefault != null) {
			rotation = dispDefault.getRotation();
		}

		// -1 asks applyThemeColors to use the toolbar theme; onToolbarSwatchReady applies the real
		// swatch later.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position; OK or cancel clears showingTrackInfo so it is
	 * not restored. Cancelling the progress dialog cancels a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ADVANCED_TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The dialog is removed here only when a task exists; otherwise the platform's
					// own cancel dismisses it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is forced into the toolbar when enabled. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Cancels any info fetch so its callback does not show dialogs on a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the scroll row and asks the manager to expand again. The shuffle items leave
	 * isHandled false, so super.onOptionsItemSelected also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.goto_current_track:
			// This feature is not implemented. Make it obvious that it's not
			// available.
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			isHandled = true;
			break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			isHandled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The repeat items act only when a playlist exists; otherwise they fall through to super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;
		case R.id.share:
			AudioItem audioItem = null;
			String text = "";
			// When the service has a prepared track, its now-playing text is used, plus the uri
			// for web items. Otherwise the activity's current item is formatted, and empty text
			// falls back to the ListeningText default.
			if (audioService != null && audioService.isPrepared()) {
				text = "";
				String trackTitleText = audioService.getNowPlayingText();
				if (trackTitleText != null && trackTitleText.length() > 0) {
					if (!trackTitleText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitleText);
					}
				}
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					text = formatNowPlaying(audioItem);
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ListeningText.getText(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			isHandled = true;
			break;
		// Stop is marked handled even when the service is not bound.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			isHandled = true;
			break;
		}

		return isHandled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row, player state and current track every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown. Artist, album, year, stream and description
	 * sections are each shown only when their text is non-empty, otherwise hidden with their
	 * heading and divider line.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ADVANCED_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows the track_has_no_title string instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restored scroll offset is posted to the scroll view rather than
							// applied at once, so it runs after the text just set has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == PROGRESS_DIALOG) {
			// Fetches info for the pending item. Live streams fetch stream metadata unless their
			// uri matches lastBadHtml. Assets are read from the APK, inside the playlist folder
			// when one is set, and other items go through UrlInfoTask. Every path ends in
			// removing this dialog and showing the info dialog.
			final AudioItem item = pendingTrackInfoItem;
			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// a later pass instead of during its own prepare.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.DownloadCallback cb = new MetadataTask.DownloadCallback() {
							@Override
							public void onDownloadComplete(ShoutcastInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onDownloadError(String url, int errorCode) {
								// Only a bad response or page keeps the url, so it is not asked again.
								if (errorCode == MetadataTask.ERROR_BAD_RESPONSE || errorCode == MetadataTask.ERROR_PARSE) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask metadataTask = new MetadataTask(cb);
						// Storing the task lets cancelling the progress dialog, or onDestroy, stop
						// the fetch.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							// The title and description always come from the track.
							removeDialog(PROGRESS_DIALOG);
							trackInfoTask = null;
							trackInfoTitle = item.title;
							trackInfoArtist = result != null ? result.artist : "";
							trackInfoAlbum = result != null ? result.album : "";
							trackInfoYear = result != null ? result.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrackInfoItem = null;
							showDialog(ADVANCED_TRACK_INFO_DIALOG);
						}
					};
					// Assets are opened from the APK's assets through an AssetFileDescriptor. A
					// file that cannot be opened falls back to showing the dialog with empty
					// metadata.
					if (item.isAsset()) {
						AssetInfoTask assetMetadataTask = new AssetInfoTask(callback);
						trackInfoTask = assetMetadataTask;
						try {
							String path = item.uri;

							// Check for a folder.
							String folder = playlist != null ? playlist.folder : null;
							// An empty or null folder means the uri is already the asset path;
							// otherwise, for folder "f" and uri "a.mp3", it opens "f/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						// Any item that is neither a live stream nor an asset is fetched by uri.
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu items that match the modes stored in preferences, so the menu reflects
	 * the last toggle made from either the buttons or the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleModeMenu.findItem(checkedId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkItem = repeatModeMenu.findItem(checkedId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code equals the pending ringtone kind, and a grant sets that kind for
	 * pendingPosition. A denial, an empty result or any other code only clears the pending target.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reached on every path, including the super call for other codes, so no stale target
		// survives a permission answer.
		pendingPermissionType = -1;
		pendingPosition = -1;
	}

	/**
	 * Only expandable lists are refreshed. The manager's last recorded status chooses the step:
	 * EXPANDED expands again, and SAVED reloads the saved file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus readResult = Audio307320_PlaylistManager
				.readStatus(this);
			if (readResult == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (readResult == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Flags that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is measured only while the info
	 * dialog is up; otherwise the last stored value is kept in the field.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pack Activity state.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final ScrollView scrollView = (ScrollView)
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService unless a bind is already done or in flight, and registers each receiver
	 * once. The cache service is bound on every start, because onStop always unbinds it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(ACTION_AUDIOSERVICE_START,
					null, Audio307320.this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_MUSIC_PLAYER);
			bindService(intent,
				playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AUDIO_BROADCAST_STATE_CHANGED);
			filter.addAction(AUDIO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AUDIO_BROADCAST_POSITION_CHANGED);
			filter.addAction(AUDIO_BROADCAST_TRACK_CHANGED);
			filter.addAction(AUDIO_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Each bind triggers cacheConnection, which starts a new CacheSyncTask against the current
		// playlist.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE_SUCCESS);
			filter.addAction(ACTION_SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before any connection arrives, so with no service yet it only disables the seek
		// bar.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, then releases both binds and all three receivers. The cached views are cleared
	 * so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		// A pending bind that has not yet connected is unbound here too, as serviceBinding is set.
		super.onStop();

		// This Activity is no longer visible.
		if (playlistExpandable
				&& !Audio307320_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The task reads activity.cacheService, which is set to null below, so it is cancelled
		// before the unbind.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when a bind was requested keeps unbindService from being called on a
		// connection that was never bound.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// The cache service is unbound unconditionally, matching the unconditional bind in
		// onStart.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		// The spinner is dropped; onCreateOptionsMenu will not bring it back, because
		// progressPending is cleared too.
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is. The icon swatch is always passed
	 * on, and -1 makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int iconSwatch) {
		// Give the music controls the toolbar's color.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout decor =
				(LinearLayout) findViewById(R.id.music_controls);
			if (decor != null) {
				decor.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(iconSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Supplies the layout that the base activity inflates; onCreate finds the controls, list and
	 * ad area in it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for the playlist manager's loaded, not loaded,
	 * saved, expanded and error actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both install the manager's list, keeping the stored modes, then sync
		 * it into the service, refresh the list and indicators, and hand it to the service if the
		 * service held the old list or none. NOT_LOADED falls back to expanding from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// This is computed before playlist is replaced, so it tells whether the service
				// was on the old list or had none.
				boolean boundToCurrentPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Keep the shuffle and repeat modes we already have.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio307320_PlaylistManager.getPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before refreshList, so the service's current item
					// is carried into the new list before the rows draw and before track 0 may
					// auto-start.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is written back at once, so the stored file matches the modes
					// just applied.
					savePlaylist();
					// The service was already following this list, or had none, so it adopts the
					// new instance and keeps in step with the rows.
					if (boundToCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// Blink the time display if we are paused.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() ==
										AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved list, so the playlist is built again from the resource arrays.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean boundToCurrentPlaylist =
					audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Keep the shuffle and repeat modes we already have.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio307320_PlaylistManager.getPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// No savePlaylist call here, because expandPlaylist already asked the manager
					// to save after expanding.
					if (boundToCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				if (status != null) {
					// valueOf throws if the status name is not a PlaylistStatus. Only
					// ERROR_EXPANDING acts, by stopping the spinner that expandPlaylist started.
					PlaylistStatus ps =
						PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the ringtone service's result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results are not shown to the user.
		}
	}

	/**
	 * Runs off the main thread to bring cache entries in line with the playlist. It marks playable
	 * entries whose file is missing as unplayable, and restarts queued downloads when
	 * auto-download is allowed. With the service bound, it also sets the current item's state from
	 * the player and stops stale playing states on other rows. It returns whether anything
	 * changed.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by cacheConnection before execute. Its fields are read from the background thread
		 * while the UI thread may change them.
		 */
		Audio307320 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// Nothing is checked without both a playlist and a cache service, and the result is
			// then false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Walk through the whole playlist and validate all
				// downloaded items whenever the storage is available.
				boolean isStorageReady = NetworkChecker.isStorageAvailable();
				// Both conditions are read once per run, not once per row.
				boolean isNetworkReady = NetworkChecker.canAutoDownload();
				if (activity.audioService != null) {
					// If the service is playing the current playlist, we also
					// have to validate the service playback state.
					boolean isMoreTracks = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, isMoreTracks is false and the
					// player-state step at the end of each row is skipped, so only file and
					// download checks run.
					AudioItem currentItem = isMoreTracks
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int c = activity.playlist.size();
					// isCancelled is checked on every row, so cancelling from onStop ends the walk
					// early.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item =
							activity.playlist.getItem(i);
						if (item != null) {
							String mediaUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(mediaUri)) {
								CacheItem cacheItem =
									activity.cacheService.getItem(mediaUri);
								if (cacheItem.playable) {
									// A playable entry stays playable only if storage is ready,
									// the uri is non-empty and the cached file exists. For
									// example, with storage unmounted every playable entry is
									// marked unplayable.
									boolean isFileWriteable = isStorageReady
										&& activity.cacheService != null
										&& mediaUri != null
										&& mediaUri.length() > 0
										&& new File(activity.cacheService
											.getFilePath(mediaUri)).exists();
									boolean isPlayable = isFileWriteable;
									if (!isPlayable) {
										activity.cacheService
											.setPlayable(mediaUri, false);
										changed = true;
									}
								}
								// At the same time, restart downloads if
								// the network is available.
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry is restarted, without autoplay and without
								// removing old items, only for downloadable non-stream items while
								// the network allows auto-download.
								if (isNetworkReady
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										boolean autoplay = false;
										boolean removeOldItems = false;
										activity.cacheService
											.download(item.uri,
												autoplay, removeOldItems);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current one is left over from earlier playback, so
									// it becomes STOPPED.
									if (!isMoreTracks || !isCurrentItem) {
										activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current row's state comes from the live player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the state set above.
							if (isMoreTracks && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
											.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService
											.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
										.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// We only need to validate the storage and the list.
					int c = activity.playlist.size();
					// Without the audio service only the file check runs; downloads are not
					// restarted and states are not touched.
					for (int i = 0; i < c && !isCancelled(); i++) {
						AudioItem item =
							activity.playlist.getItem(i);
						if (item != null) {
							String mediaUri = item.uri;
							if (activity.cacheService.hasItem(mediaUri)) {
								CacheItem cacheItem =
									activity.cacheService.getItem(mediaUri);
								if (cacheItem.playable) {
									boolean isFileWriteable = isStorageReady
										&& activity.cacheService != null
										&& mediaUri != null
										&& mediaUri.length() > 0
										&& new File(activity.cacheService
											.getFilePath(mediaUri)).exists();
									if (!isFileWriteable) {
										activity.cacheService
											.setPlayable(mediaUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed so the result fits the Object type parameter; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread. Rows are redrawn only when an entry changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean resultObj = (Boolean) result;
			boolean updated = resultObj.booleanValue();
			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

}
