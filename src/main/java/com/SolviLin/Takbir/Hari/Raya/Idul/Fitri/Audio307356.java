/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls and a seek bar,
 * while playback runs in AudioService and downloads in AudioCacheService, both bound in onStart
 * and unbound in onStop. AudioServiceReceiver updates the controls from service broadcasts, but
 * only while the service holds a playlist isSameAs this one. An expandable playlist is loaded or
 * expanded by Audio307356_PlaylistManager, whose broadcasts swap it in and sync it to the service;
 * otherwise onCreate builds it from resource arrays. Shuffle and repeat modes persist in shared
 * preferences and are copied onto both playlists. Setting a ringtone passes through write-settings
 * and storage permission steps, with pendingType and pendingTrack carrying the request between
 * them.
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
import android.graphics.Color;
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

public class Audio307356 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Managed dialog ids for showDialog. The progress dialog is shown first and its
	 * onPrepareDialog starts the lookup; the alert dialog is shown from showTrackInfo once the
	 * lookup's result is ready.
	 */
	static final int ALERT_DIALOG_TRACK_INFO = 2;
	static final int PROGRESS_DIALOG_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int RINGTONE_MANAGER_REQUEST_CODE = 50;

	/**
	 * These values are stored in pendingType and are also passed as the permission request code,
	 * so onRequestPermissionsResult can switch on the code. For example, TYPE_ALARM_SOUND (3)
	 * comes back as request code 3 and leads to setRingtone(track, RingtoneManager.TYPE_ALARM).
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 3;

	/**
	 * Each context menu entry uses its group id to name the action and its item id to carry the
	 * track index, so onContextItemSelected reads getGroupId for the action and getItemId for the
	 * track. The group values must stay distinct from one another.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AS_PLAYBACK = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabledFlag = true;

	/**
	 * Builds the string "audio_event" by lowercasing "Audio" and appending "_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 means no style chosen yet; onCreate replaces it with the default from ListeningText, and
	 * the share actions use it for the fallback text when no track text can be built.
	 */
	int listeningStyle = -1;

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady, unless the swatch is white, and painted
	 * onto the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Starting colours for the controls; applyColors overwrites both before any icon is tinted.
	 * The accent colour marks active controls and the tint colour marks inactive ones.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * True only when onCreate ran without saved state. Whichever of onServiceConnected or
	 * refreshPlaylistView first has both a playlist and a service decides whether to start track
	 * 0, then clears it so the decision is made once.
	 */
	private boolean initialLoad;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 in either field means no request is pending. requestWriteSettings and
	 * requestStoragePermission set them, and they are cleared when a dialog is declined, when
	 * write settings stay denied, or after the permission result arrives.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Mirrors the title last shown through setTrackTitle. It is saved in the instance state so the
	 * title survives recreation, and the Stopped handling compares it with the no_track string.
	 */
	private String statusText;

	/**
	 * These four flags gate both the creation of the matching context menu entries and the
	 * handling of their selection.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu instead of pinning it
	 * to the toolbar.
	 */
	private boolean showShareAction = true;

	private Playlist playlist;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView, totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh action; while it is null,
	 * startRefreshAnimation records the request in startProgress instead.
	 */
	private MenuItem refreshItem;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created each time the cache service connects and cancelled in onStop, so at most one
	 * reconciliation runs for the current binding.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheQueryTask cacheQueryTask;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound only when the
	 * connection arrives, so onStart does not bind twice while a connection is pending and onStop
	 * unbinds in either state.
	 */
	private boolean serviceBound, serviceBinding;
	private boolean cacheBound;

	private boolean retaining;

	/**
	 * The visibility to apply on the next blink tick; flipped after every tick so the current time
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Track info dialog state. trackInfoView is the inflated dialog body, trackInfoItem is the
	 * item whose info is being fetched, trackInfoTask is the running lookup, and the strings are
	 * the texts shown; all but the view and task are saved in the instance state.
	 */
	View trackInfoView;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Compared with a stream's URI by isNewTrackHtml to decide whether stream metadata is fetched
	 * again; volatile because lookup tasks may run off the main thread.
	 */
	volatile String lastHtml;

	/**
	 * True while the track info alert is on screen; the dialog's OK button and its cancel listener
	 * clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the track resource arrays need expanding by the playlist manager instead of being
	 * built directly; it decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is available.
	 */
	private boolean startProgress;
	private boolean needRefreshAction;

	/**
	 * On connection the service is read from the binder. If the service has no playlist, or an
	 * empty one, it receives this activity's playlist with autoplay off; if it already holds an
	 * isSameAs playlist, the activity adopts the service's instance so the list shows the
	 * service's current index and state. A service playing some other playlist is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused makes the current time blink at once, matching what
			// the Paused broadcast would do.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(oldPlaylist)) {
					playlist = oldPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					// The adapter must point at the adopted instance, otherwise it would keep
					// drawing rows from the playlist that was just discarded.
					TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
					if (trackListAdapter != null) {
						trackListAdapter.setPlaylist(oldPlaylist);
					}
				}

				// initialLoad is true only on a fresh start (no saved state). Clearing it here
				// means the first track is started once, on the first connection, by the same
				// rule as the list's initial load.
				if (initialLoad) {
					// Starts track 0 when the service is stopped, or when it is paused on a
					// different playlist. For example, a service paused on this same playlist is
					// left paused, so reopening the screen does not restart playback.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}

			// The modes are re-applied to the icons because the service may have changed the
			// playlist that the icons were drawn from.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, and the
			// isPlayingPlaylist checks still compare against it.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			
			// The cache file is switched before the sync task starts, so the task reads the
			// entries belonging to this activity's cache.
			audioCacheService.switchCache("Audio307356_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio307356.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			// The sync task holds the activity itself, so it keeps running after a disconnect
			// until onStop cancels it.
			cacheQueryTask = null;
		}
	};

	/**
	 * Each run flips the current time view between visible and invisible. blinkVisible starts
	 * false, so the first run hides the view and the next one shows it again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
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
	 * Refreshes the seek bar and current time, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends on its own when playback pauses or stops.
	 * updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position to report, so the time text falls back
					// to "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds share text as the title followed by the non-empty metadata in parentheses. For
     * example, title "Song", no album, artist "A" and year "2001" give "Song (A, 2001)"; web URLs
     * then get a space and the URI appended. With no title, the URI alone is used. A null item
     * puts an empty title into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            // Build the display text
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String metadata = trackTitle + " (";
                    if (hasAlbum) {
                        metadata += albumTitle;
                        if (hasArtist) {
                            metadata += ", " + artistName;
                        }
                        if (hasYear) {
                            metadata += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        metadata += artistName;
                        if (hasYear) {
                            metadata += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        metadata += trackYear;
                    }
                    title = metadata + ")";
                } else {
                    title = trackTitle;
                }

                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String playerLink = audioItem.uri;
                if (playerLink != null && playerLink.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities are listed by class name in a string array resource rather than in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The static checker is shared by all instances of this activity and is asked about the
		// "material" parent.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307356_activity_title);
	}

	/**
	 * Set-up runs in order: inflate and wire the controls, create the list, restore saved state,
	 * obtain the playlist, then set the volume stream, ads and colours. The saved state must be
	 * restored before the playlist step, because that step reads showingTrackInfo and, on
	 * recreation, keeps the restored playlistExpandable.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure the toolbar title is the same as the activity label
		setToolbarTitle(R.string.Audio307356_activity_title);

		// Set up the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Set the layout resource on the view stub so we can inflate the
			// layout, and clear the ID of the inflated view
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// If the stub yields no view, it is hidden so it takes no space in the layout.
			if (viewStub.inflate() == null) {
				// The layout was not inflated so hide the view stub
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up the play button
		if (playButton == null) {
			// The button fields are only looked up when null, so views already found are not
			// searched for again.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        // Set up the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the prev/next buttons
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

		// Use this setting to improve performance if you know that changes in
		// content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Retrieve listening style
		if (listeningStyle == -1) {
			// The default style is read only once; later calls keep the chosen style.
			listeningStyle = ListeningText.getDefaultId(this);
		}

		boolean restoringTrackInfo;

		// restoringTrackInfo is true when a lookup was in flight (trackInfoItem was saved) or the
		// info dialog was open. In that case the saved playlist is loaded with a maximum age of 0
		// instead of 86400000 ms (24 h).
		if (savedInstanceState != null) {
			// Check if we're restoring the track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// If the track status text was set, restore it
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restoring the title here shows the last text at once, before any service
				// broadcast arrives.
				setTrackTitle(statusText);
			}

			// Restore the flag that sets the progress when the action is ready
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Restore the flag that indicates whether the refresh action is needed
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Restore the flag that indicates whether the playlist can be expanded
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// We want to load the playlist for the first time if this is a fresh start (not restoring
		// from a previous state)
		initialLoad = (savedInstanceState == null);

		// Create the playlist
		if (!Audio307356_PlaylistManager.isLoading(this)) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio307356_track_types, R.array.Audio307356_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio307356/playlist_790267_647135_307356";
				// fromResources returns the builder that receives the source, the modes and the
				// owner class name before build is called.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio307356_track_files, R.array.Audio307356_track_titles, R.array.Audio307356_track_descriptions, R.array.Audio307356_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				// The list is filled straight away, so a fresh start can also reach the initial
				// playback rule inside refreshPlaylistView if the service is already bound.
				refreshPlaylistView();
			}
		} else {
			// While the manager is still loading, no second request is made; the pending result
			// reaches PlaylistManagerReceiver after onStart registers it. The flags are only
			// recomputed on a fresh start, because on recreation they come from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio307356_track_types, R.array.Audio307356_track_files);
			}
			// An expansion still running from before recreation gets its progress indicator back.
			if (Audio307356_PlaylistManager.isExpanding(this)) {
				// An expansion operation is in progress so make sure we indicate progress in the UI
				startRefreshAnimation();
			}
		}

		// Set the volume control stream so we can control the correct stream with the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads
		AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded once at creation.
			rotation = display.getRotation();
		}

		// Apply colors to UI components
		applyColors(Color.WHITE);
	}

	@Override
	public void onSaveInstanceState(final Bundle data) {
		super.onSaveInstanceState(data);

		if (trackInfoItem != null) {
			data.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		data.putString("LastBad7Html", lastHtml);
		data.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Store the current state of the scroll view
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					data.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		data.putString("TrackInfoTitle", trackInfoTitle);
		data.putString("TrackInfoAlbum", trackInfoAlbum);
		data.putString("TrackInfoArtist", trackInfoArtist);
		data.putString("TrackInfoYear", trackInfoYear);
		data.putString("TrackInfoShoutcast", trackInfoShoutcast);
		data.putString("TrackInfoDescription", trackInfoDescription);

		data.putBoolean("StartProgressWhenActionReady", startProgress);
		data.putBoolean("NeedRefreshAction", needRefreshAction);
		data.putBoolean("PlaylistIsExpandable", playlistExpandable);

		data.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode is read on each start, so a change made on another screen is
		// picked up on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				// Bind the player service
				Intent playIntent = new Intent(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START",
						null,
						this,
						AudioService.class);
				playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service if not already created
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		// This binding pairs with the unbindService(cacheConnection) in onStop, which unbinds
		// without checking cacheBound.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create the set ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Create the playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The service may not be connected yet, so this can leave the seek bar disabled;
		// onServiceConnected calls updateSeekBar again once the binding completes.
		updateSeekBar();
	}

	/**
	 * Returning from the write-settings screen, the result code is not consulted; canWriteSettings
	 * decides. If writing is now allowed and a request is pending, the flow continues to the
	 * storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == RINGTONE_MANAGER_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					requestStoragePermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		// Teardown in order: save an expandable playlist unless the manager is already saving it,
		// cancel the sync task, unbind both services, unregister the receivers, drop the cached
		// title and seek bar views, and stop the refresh animation.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio307356_PlaylistManager.isSaving(this)) {
				// Save the playlist
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding while a sync task is cancelled prevents it from issuing further cache calls
		// through this binding.
		unbindService(cacheConnection);

		// Unbind the player service
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Destroy the broadcast receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Destroy the set ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Destroy the playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes setTrackTitle and updateSeekBar look the views up again after the
		// next start.
		titleView = null;
		seekBar = null;

		// This also resets startProgress, so a stopped screen does not restart the animation when
		// its menu is next built.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the lookup here stops it from calling back into an activity that is being
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case ALERT_DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder fancybuild = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}});
				dialog = fancybuild.create();
				break;
			case PROGRESS_DIALOG_TRACK_INFO:
				ProgressDialog prgDialog = new ProgressDialog(this);
				dialog = prgDialog;
				prgDialog.setMessage(getString(R.string.getting_track_info));
				prgDialog.setIndeterminate(true);
				prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == ALERT_DIALOG_TRACK_INFO) {
			// Filling is skipped when the dialog is not meant to be showing or the view has not
			// been inflated yet.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the track title text
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackText;
					// An empty title would leave a blank header, so a placeholder string is shown
					// instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackText = trackInfoTitle;
					} else {
						trackText = getString(R.string.track_has_no_title);
					}
					textView.setText(trackText);
				}

				// Set the artist text
				View v = null;
				textView = null;
				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the album text
				v = null;
				textView = null;
				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the year text
				v = null;
				textView = null;
				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the Shoutcast metadata text
				v = null;
				textView = null;
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the description text
				v = null;
				textView = null;
				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the description text has been
						// laid out; scrolling earlier would be measured against the old content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_TRACK_INFO) {

			// Get the track info and show the progress dialog
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Only query the stream metadata if the page differs from the last one
					if (isNewTrackHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataTask shoutcastTask = new MetadataTask(new Audio307356DownloadCallback(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
					} else {
						// With empty info, showTrackInfo still shows the title and description and
						// leaves the Shoutcast section hidden.
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoCallback callback = new Audio307356TrackInfoCallback(this, audioItem);

					// Check if the resource is a local file
					boolean resIsLocal = audioItem.isAsset();
					if (resIsLocal) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset path. For
							// example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; with a
							// null or empty folder, "a.mp3" is opened as it is.
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// Opening the asset failed, so the lookup state is cleared before the
							// update runnable is posted; a later request starts with no stale
							// task.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio307356UpdateRunnable(this, audioItem));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no item to query, the progress dialog is removed again on the next handler
				// turn instead of while it is being prepared, and a toast says so.
				if (handler != null) {
					handler.post(new Audio307356ErrorRunnable(this));
				}
			}
		}
	}

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns shuffle off.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                String message;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffle, message);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a mode outside
                // these three returns without changing anything.
                Playlist.RepeatMode repeat = getRepeatMode();
                String message;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeat, message);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int track = item.getItemId();
		Intent intent;
		if (track != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if (trackItem != null) {
							final boolean isStream = trackItem.type.isLiveStream();
							trackInfoItem = trackItem;
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to choose and start the lookup.
							showDialog(PROGRESS_DIALOG_TRACK_INFO);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_PLAY_TRACK:
					playTrack(track);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				case CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK:
					playTrack(track);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				// Ringtone, notification and alarm all take the same two-step path: write settings
				// first where needed, then the storage permission, with the type and track kept in
				// the pending fields.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(TYPE_RINGTONE, track);
						} else {
							requestWriteSettings(TYPE_RINGTONE, track);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(TYPE_NOTIFICATION_SOUND, track);
						} else {
							requestWriteSettings(TYPE_NOTIFICATION_SOUND, track);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(TYPE_ALARM_SOUND, track);
						} else {
							requestWriteSettings(TYPE_ALARM_SOUND, track);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop act only when the service is playing this playlist and the
					// selected row is its current track, so the entries cannot pause some other
					// playlist.
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean onPlaylist = currentPlaylist && playlist.isCurrentIndex(track);
						if (onPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean onPlaylist = currentPlaylist && playlist.isCurrentIndex(track);
						if (onPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					return true;
				// On the service's current row, the service seeks to 0 and the cached progress is
				// reset. On any other row, only the cached progress is reset, and only while the
				// cache service is bound.
				case CONTEXT_MENU_GROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean onPlaylist = currentPlaylist && playlist.isCurrentIndex(track);
						if (onPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(track), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(track), 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled) {
						String text = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(track);
							if (trackItem != null) {
								text = buildNowPlayingText(trackItem);
								// An empty text makes the share fall back to the listening style
								// text.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ListeningText.getText(this, listeningStyle));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				// Download-and-play and plain download differ only in the autoplay flag: true
				// here, false below. Live streams and items that are not downloadable are skipped,
				// and when the cache service is not bound, the request is sent by starting that
				// service with an intent instead.
				case CONTEXT_MENU_GROUP_DOWNLOAD_AS_PLAYBACK:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if (trackItem != null) {
							if (trackItem.isDownloadable()) {
								if (!trackItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(trackItem.uri, false, true);
									} else {
										Intent downloadIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", trackItem.uri);
										downloadIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", true);
										startService(downloadIntent);
									}

									getAnalyticsEvent();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if (trackItem != null) {
							if (trackItem.isDownloadable()) {
								if (!trackItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(trackItem.uri, false, false);
									} else {
										Intent downloadIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", trackItem.uri);
										downloadIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (playlist != null && audioCacheService != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					return true;
				// Deletion uses the bound service when available, and otherwise starts the cache
				// service with a DELETE action for the item's URI.
				case CONTEXT_MENU_GROUP_DELETE_FILE:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
			}
		}

		return super.onContextItemSelected(item);
	}

    @Override
    public final void onTrackClick(final int track) {
        // Play track
        if (track >= 0) {
            playTrack(track);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int track) {
		if (playlist != null) {
			if (playlist.isValidIndex(track)) {
				AudioItem trackItem = playlist.getItem(track);
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (isVoiceCapable()) {
						menu.add(CONTEXT_MENU_GROUP_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, track, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, track, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(CONTEXT_MENU_GROUP_SHARE, track, 0, R.string.audio_context_menu_share);
				}
				// Computed once, since both the pause/stop and the reset position entries depend
				// on it.
				boolean onServiceRow = isPlayingPlaylist() && playlist.isCurrentIndex(track);
				if (trackItem != null && trackItem.isDownloadable()) {
					if (audioCacheService != null && audioCacheService.isCached(trackItem.uri)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE_FILE, track, 0, R.string.audio_context_menu_clear_cache);
					} else if (audioCacheService != null && audioCacheService.getStatus(trackItem.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, track, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AS_PLAYBACK, track, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, track, 0, R.string.audio_context_menu_download);
					}
				}
				menu.add(CONTEXT_MENU_GROUP_PLAY_TRACK, track, 0, R.string.audio_context_menu_play_now);
				menu.add(CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK, track, 0, R.string.audio_context_menu_play_next);
				if (onServiceRow) {
					menu.add(CONTEXT_MENU_GROUP_PAUSE, track, 0, R.string.audio_context_menu_pause);
					menu.add(CONTEXT_MENU_GROUP_STOP, track, 0, R.string.audio_context_menu_stop);
				}
				if (onServiceRow || (audioService != null && audioCacheService != null)) {
					menu.add(CONTEXT_MENU_GROUP_RESTART, track, 0, R.string.audio_context_menu_reset_position);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		Intent intent;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the expanded playlist arrives.
				savePlaylistState();

				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				result = true;
				break;
            case R.id.share:
                String message = "";
                String name;
                // A prepared service gives the now-playing text, except the no_track placeholder,
                // followed by the URI of a web item. Without one, the playlist's current item is
                // described, and an empty result falls back to the listening style text.
                if (audioService != null && audioService.isPrepared()) {
                    name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, name);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isWebUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(audioItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ListeningText.getText(this, listeningStyle));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional message straight
	 * through.
	 */
	private void showToast(final String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The text is stored in statusText as well as shown, so it is saved with the instance state
	 * even when the view is missing.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The pause button appears only when asked to and this playlist is the one on the service; in
	 * every other case the play button shows, so controls for another playlist never show pause.
	 */
	private void updatePlayPauseButtons(final boolean pause) {
		if (pause && isPlayingPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. It is enabled only while
	 * the service plays this playlist; its maximum is the track duration, and a prepared, playing
	 * service also starts progressUpdater. The title is refreshed only when titleView is null, as
	 * it is after playTrack or onStop.
	 */
	private void updateSeekBar() {

		// Try to find the SeekBar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// titleView being null is the signal that the title needs reloading from the
					// service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seeks happen only for changes made by the user; the programmatic setProgress
				// calls above also reach this listener with fromUser false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Seek to given track position
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
						// Do nothing
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A disabled bar cannot be dragged, so no seek can be sent for a playlist the
				// service is not playing.
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int rgb, final int defaultBodyTextColor) {
		if (rgb != Color.WHITE) {
			toolbarColor = rgb;

			// Apply the toolbar color to the media controls
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(defaultBodyTextColor);
	}

	/**
	 * With WHITE as input, the accent comes from the toolbar theme's text colour when the theme
	 * attribute resolves, and stays at the current accent otherwise; any other input becomes the
	 * accent directly. The tint is the theme's inactive variant of the accent, so shuffle and
	 * repeat start dim until updateShuffleIcon or updateRepeatIcon mark them active.
	 */
	private void applyColors(final int defaultTextColor) {
		int accentColor = this.accentColor;
		if (defaultTextColor == Color.WHITE) {
			int attr = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				accentColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, attr));
			}
		} else {
			accentColor = defaultTextColor;
		}
		this.accentColor = accentColor;
		this.tintColor = this.accentColor;
		int attr = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.tintColor = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, attr), this.accentColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * The manager is seeded through its static setter with an empty playlist carrying the id, the
	 * current modes and the owner class, and the intent passes the resource array ids and the file
	 * name. Saving after expanding is requested, and the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Use the Playlist Manager to expand the playlist
		Intent expandIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio307356_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio307356/playlist_790267_647135_307356";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio307356_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307356_track_files);
		expandIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307356_track_titles);
		expandIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio307356_track_descriptions);
		expandIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio307356_track_types);
		expandIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307356_playlist.json");
		expandIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation starts only after the request is sent; PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and afterwards only receives the new playlist, so the
	 * RecyclerView keeps its scroll state. The list then scrolls to the position saved by
	 * savePlaylistState, 0 if none.
	 */
	private void refreshPlaylistView() {
		// Refresh the list of tracks
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307356);
				recyclerView.setAdapter(adapter);
			} else {
				TrackListAdapter trackListAdapter = ((TrackListAdapter) adapter);
				if (trackListAdapter != null) {
					trackListAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int firstVisiblePosition = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}

			// If this is the initial load of the playlist, begin playback if the service is
			// stopped or is paused on another playlist
			if (initialLoad) {
				// initialLoad is cleared only when a service is available; otherwise
				// onServiceConnected applies the same rule later.
				if (playlist != null) {
					if (audioService != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean shouldResume = audioService.isStopped();
						// On the first load, playback starts from track 0 only if the service is
						// stopped, or if it is paused on a different playlist.
						if (shouldResume || (audioService.isPaused() && !samePlaylist)) {
							playTrack(0);
						}
						initialLoad = false;
					}
				}
			}
		}
	}

	/**
	 * The stored name must be the name of a RepeatMode constant, since it is parsed with valueOf;
	 * the default is OFF. The playlist and service are consulted only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The local playlist is shuffled first; the service playlist gets the mode too, and is
	 * shuffled only when its order differs from the local one or there is no local playlist. The
	 * mode is written with commit, which saves before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
			// The mode is also set on the service's own playlist, so playback order follows even
			// when that is a different instance.
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the service's playlist again if it is the one just shuffled
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told directly, then the local playlist and the preferences are updated, so
	 * the next getRepeatMode returns the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton;
		imageButton = (ImageButton)  findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only switches to the accent colour,
					// marking the control as active.
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * accent, and ALL_TRACKS the plain icon in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here, not only in onStop, keeps the list position whenever the screen leaves the
		// foreground.
		savePlaylistState();
		retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			boolean shouldExpand = false;
			boolean shouldLoad = false;

			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio307356_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				shouldExpand = true;
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				shouldLoad = true;
			}

			// Check if we need to expand the playlist
			if (shouldExpand) {
				expandPlaylist();
			} else if (shouldLoad) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, so position 0 is
			// stored instead.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			
			// Save the firstVisiblePosition value for later
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			// These keys live in the activity's private preferences, separate from the shared file
			// that holds the shuffle and repeat modes.
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * True only when both objects exist and the service's playlist isSameAs this one; most
	 * controls check it before acting on the service.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean writable = true;

		// Before API 23 the write-settings permission is granted at install time, so writing is
		// assumed to be allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			// Check for the WRITE_SETTINGS permission on API level 23 and greater
			writable = Settings.System.canWrite(this);
		}

		return writable;
	}

	/**
	 * The confirm dialog sends OK to the system screen for this package, and the outcome comes
	 * back in onActivityResult under RINGTONE_MANAGER_REQUEST_CODE. Cancel, back or any other
	 * button clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int track) {
		// Save the requested permission type and track index
		pendingType = type;
		pendingTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri"));
					startActivityForResult(intent, RINGTONE_MANAGER_REQUEST_CODE);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Clear pending request
					pendingType = -1;
					pendingTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				// Clear pending request
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Without the storage permission, the request goes out either after a rationale dialog (with
	 * pendingType as the code) or at once (with type as the code); both are equal here, and the
	 * result arrives in onRequestPermissionsResult. With the permission, the type maps straight to
	 * a RingtoneManager type and the pending request is cleared.
	 */
	private void requestStoragePermission(final int type, final int track) {
		// Save the requested permission type and track index
		pendingType = type;
		pendingTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio307356.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear pending request
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Clear pending request
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Only the three TYPE_ values are mapped; any other type sets nothing but still clears
			// the pending request.
			switch (type) {
				case TYPE_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case TYPE_NOTIFICATION_SOUND:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case TYPE_ALARM_SOUND:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear pending request
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a voice-capable device for a ringtone. Only then is SetRingtoneService started
	 * with the item, the playlist folder and the RingtoneManager type; each failure shows its own
	 * toast.
	 */
	private void setRingtone(int track, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(track)) {
					audioItem = playlist.getItem(track);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							// Create the intent to start the service in the background
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names here; any other value throws, so callers
	 * must pass one of them.
	 */
	private String getTypeName(int type) {
		String name = null;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * A device whose telephony manager reports PHONE_TYPE_NONE cannot take calls; a missing
	 * telephony manager counts as voice capable.
	 */
	private boolean isVoiceCapable() {
		boolean voiceCapable = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			voiceCapable = false;
		}
		return voiceCapable;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * service's path for it; CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFile(String uri) {
		boolean ret = false;
		if (audioCacheService != null) {
			if (uri != null && uri.length() > 0) {
				String filename = audioCacheService.getFilePath(uri);
				File file = new File(filename);
				if (file.exists()) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * A null URI counts as not new, so a stream without a URI shows empty info instead of starting
	 * a query.
	 */
	private boolean isNewTrackHtml(String uri) {
		return (uri != null && !uri.equals(lastHtml));
	}

	/**
	 * If the menu item exists, it shows the progress view now; otherwise startProgress carries the
	 * request, and since it is saved with the instance state, it also survives recreation.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgress = false;
	}

	/**
	 * One listener handles both buttons, so callers switch on the button id; cancelling by back or
	 * outside tap goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The lookup state is cleared at once so a later save does not record a finished query. The
	 * dialog work is posted to the handler, created with the activity on the main thread, because
	 * lookup callbacks may come from elsewhere.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss the progress dialog
					removeDialog(PROGRESS_DIALOG_TRACK_INFO);

					String br = System.getProperty("line.separator");

					// empty() is compared by reference, so only that exact instance counts as no
					// metadata.
					if (info != null && info != ShoutcastInfo.empty()) {
						// A stream's song title goes below the item title after two line
						// separators. For example, "Radio X" playing "Tune" becomes "Radio X", a
						// blank line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + br + br + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// Shoutcast metadata
						StringBuilder buf = new StringBuilder()
								.append(info.status != 0 ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
								.append(br)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(br)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(br)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(br)
								.append(getString(R.string.metadata_bitrate, info.bitrate));
						// The metadata block has five lines: status (online when status is
						// non-zero), current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						trackInfoShoutcast = buf.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Set the artist text
					trackInfoArtist = "";

					// Set the album text
					trackInfoAlbum = "";

					// Set the year text
					trackInfoYear = "";

					// Set the description text
					trackInfoDescription = audioItem.description;

					// Scroll is reset so that the new description opens at the top rather than at
					// the previous track's position.
					trackInfoScrollY = 0;

					// Show the track info
					showingTrackInfo = true;
					showDialog(ALERT_DIALOG_TRACK_INFO);

					isNewTrackHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case TYPE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted so set the ringtone
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case TYPE_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted so set the notification sound
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case TYPE_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted so set the alarm sound
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist, so another
			// screen's playback never changes these controls.
			if (isPlayingPlaylist()) {
				if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(action)) {
					// Player service state change
					String stateName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
					intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
					// The extra must hold the exact name of a PlaybackState constant, since it is
					// parsed with valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped: {
							// Clear the progress indicator
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (blinkController != null && currentTimeView != null) {
								// Ensure the currentTimeView is visible
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Stopping clears the title unless it already shows the no_track
							// placeholder.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						}
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkController != null && currentTimeView != null) {
								// Ensure the currentTimeView is visible
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing: {
							// updateSeekBar resets the maximum to the new track's duration and
							// restarts progressUpdater, which ended when playback last stopped.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkController != null && currentTimeView != null) {
								// Ensure the currentTimeView is visible
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}
						// A pause leaves the position text blinking until a Stopped, Preparing or
						// Playing broadcast stops the blink.
						case Paused: {
							updatePlayPauseButtons(false);

							// Start the blinking of the track time
							if (blinkController != null) {
								blinkController.start();
							}

							break;
						}
						default:
							break;
					}

					// Update the current track item
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change redraws the rows, so the playing row's indicator follows
					// the service.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED".equals(action)) {
					// Player service position change
					if (seekBar != null) {
						int position = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Player service now playing text change
					String text = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; while the service is stopped,
					// any other text blanks the title unless the placeholder is already showing.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);

				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED".equals(action)) {
					// Player service track change
				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR".equals(action)) {
					// Pass along the error message
					String errorMessage = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Registered for both the success and the error broadcast; neither branch takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone file was saved
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR".equals(action)) {
				// Error occurred
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * maxTime is passed to the manager as the maximum file age: 86400000 ms for a normal load, 0
	 * when track info is being restored.
	 */
	private void loadPlaylist(long maxTime) {
		// Use the Playlist Manager to load the playlist
		Intent loadIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.LOAD",
				null,
				this,
				Audio307356_PlaylistManager.class);
		loadIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307356_playlist.json");
		loadIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
		startService(loadIntent);
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the modes read from
	 * preferences, sync it to the service and refresh the list and icons. LOADED also saves the
	 * file, updates the seek bar and resumes blinking if paused; EXPANDED also stops the refresh
	 * animation. NOT_LOADED falls back to expanding, and ERROR stops the animation only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist file was loaded

				// Check if we need to switch to the loaded playlist on the service
				boolean switchPlaylist = false;
				// This decision uses the old playlist field, before it is replaced below, so it
				// compares the service against what this screen was showing.
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null) {
						switchPlaylist = true;
					} else if (oldPlaylist.isSameAs(playlist)) {
						switchPlaylist = true;
					}
				}

				// Save the shuffle and repeat modes so that they are preserved
				// We should do this because the modes could get changed in
				// the expand thread after the playlist was loaded but before
				// we can switch playlists on the service
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist
				Playlist newPlaylist = Audio307356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Update the current playlist
					playlist = newPlaylist;
					// The modes come from preferences read above, not from the file, so a loaded
					// playlist keeps the user's current settings.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the playlist with the service
					syncAudioService(playlist);

					// Refresh the UI
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// Switch playlists on the service if needed
					if (switchPlaylist) {
						// A service holding some other playlist is left on it; the new playlist is
						// only handed over when the service had none or had this one.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Indicates the playlist was not loaded for some reason

				// Use the Playlist Manager to expand the playlist
				expandPlaylist();

			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist file was expanded

				// Check if we need to switch to the loaded playlist on the service
				boolean switchPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Save the shuffle and repeat modes so that they are preserved
				// We should do this because the modes could get changed in
				// the expand thread after the playlist was loaded but before
				// we can switch playlists on the service
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist
				Playlist newPlaylist = Audio307356_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Update the current playlist
					playlist = newPlaylist;
					// As in the loaded case, the user's current modes override those of the
					// expanded playlist; no save is sent here because the expand request already
					// asked for saving after expanding.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the playlist with the service
					syncAudioService(playlist);

					// Refresh the UI
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Switch playlists on the service if needed
					if (switchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop refreshing the UI
				stopRefreshAnimation();
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred in the Playlist Manager Service
				String statusString = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must hold the name of a PlaylistStatus constant, since it
					// is parsed with valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop refreshing the UI
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * holds a playlist for which isSameAs is false, nothing is changed and the method
	 * returns early. If the service has no playlist, newPlaylist is set without any index or state
	 * sync.
	 */
	private void syncAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// Global playlist state is refreshed before the comparisons below.
				Playlist.refreshState();
				// The check uses the playlist field, which both callers have just set to
				// newPlaylist, so a service already holding that same object skips index matching.
				if (!oldPlaylist.isIdentical(playlist)) {
					if (oldPlaylist.isSameAs(newPlaylist)) {
						// Get the item that is currently playing on the service
						int oldPosition = oldPlaylist.getCurrentIndex();
						// When the old index is -1 or no longer points at the service's current
						// item, the item is looked up in the new playlist, first as an item and
						// then by URI. -1 remains when nothing matches, and setCurrentIndex is
						// then skipped.
						if (oldPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
							int newPosition = -1;
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								newPosition = newPlaylist.indexOf(audioItem);
								if (newPosition == -1) {
									// Check for a reference to the same URI
									newPosition = newPlaylist.indexOfUri(audioItem.uri);
								}
							}
							oldPosition = newPosition;
						}

						// Set the current track on the new playlist
						if (newPlaylist.isValidIndex(oldPosition)) {
							newPlaylist.setCurrentIndex(oldPosition);
						}
					} else {
						// The playlist is no longer compatible so we can't do anything here
						return;
					}
				}
				// Sync the state of the playlist
				newPlaylist.playerState = audioService.getState();
			}

			// Update the playlist on the service
			audioService.setPlaylist(newPlaylist);
			// The start position is reset so that the next play begins at the start of the track.
			audioService.startPosition = 0;
		}
	}

	private void savePlaylist() {
		// Use the Playlist Manager to save the playlist
		Intent saveIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.SAVE",
				null,
				this,
				Audio307356_PlaylistManager.class);
		saveIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307356_playlist.json");
		// The playlist is handed over through the static setter before the service is started, so
		// the manager saves this instance.
		Audio307356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The local index is set first so the row highlights at once. The item comes from the adapter,
	 * so nothing plays before the list is created. The play intent carries the index, and
	 * titleView is cleared so updateSeekBar reloads the title; if the service is not bound yet,
	 * bindService is also called with the play intent.
	 */
	private void playTrack(final int track) {

		if (playlist != null) {
			// Indicate the new track is now playing
			playlist.setCurrentIndex(track);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(track);
		}

		if (audioItem != null) {
			if (audioService != null) {
				// Select the current playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				// Create the play intent and start the service
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", track);
				startService(playIntent);

				// Reset the title TextView
				titleView = null;

				// Bind and start the service if it isn't already bound
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with storage and playback off the main thread, reading the
	 * activity's fields directly. With a service, each item loses its playable flag when storage
	 * is unreadable or its file is missing, queued items are downloaded again when automatic
	 * downloads are allowed, and stale PLAYING or STREAMING entries become STOPPED; the current
	 * item's status is then set from the service. It returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio307356 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageReadable = NetworkChecker.isStorageAvailable();
				boolean storageWritable = NetworkChecker.canAutoDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is on the service, items are compared with the empty
					// item instead of the service's track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so cancellation in onStop ends it
					// between cache calls.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Clear the downloaded flag of files that can no longer be found
								if (cacheItem.playable && !(storageReadable && activity.isCachedFile(uri))) {
									// The entry is kept and only marked unplayable; the context
									// menu then offers to download it again.
									activity.audioCacheService.setPlayable(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									// Only the service's current track on this playlist may stay
									// PLAYING or STREAMING; any other entry left in those states
									// is reset.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's cache status follows the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused; a stopped service
							// leaves the status as it is.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the playable flags are checked; play states are left
					// unchanged because there is nothing to compare them with.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).playable
									&& !(storageReadable && activity.isCachedFile(uri))) {
								activity.audioCacheService.setPlayable(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled, so an
			// unchanged cache causes no redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
