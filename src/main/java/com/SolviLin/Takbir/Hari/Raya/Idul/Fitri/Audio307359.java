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
 * This activity shows one playlist, binds to AudioService for playback and reacts to broadcasts
 * from the audio, ringtone and playlist manager services.
 */
public class Audio307359 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	/** A static flag that is set but not read */
	private static boolean defaultFlag = true;

	private int toolbarColor;

	/** A static object for checking if the parent activity is reachable */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Value used to build the fallback "listening to" share text */
	int listeningThemeColor = -1;

	/**
	 * These receivers are registered in onStart and unregistered and nulled in onStop. A null
	 * value means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// The request codes used for the storage permission requests
	private static final int AWAITING_STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int AWAITING_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int AWAITING_STORAGE_PERMISSION_FOR_ALARM = 3;

	// The request code used for the write settings activity
	private static final int REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * A value of -1 means no request is pending. The code is one of the
	 * AWAITING_STORAGE_PERMISSION_* values, and permissionRequestArg holds the playlist position
	 * of the track to set.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	// The color to use for the various colored elements in the media controls and status
	private static final int DEFAULT_ACCENT_COLOR = 0xdfffffff;
	private int accentColor = DEFAULT_ACCENT_COLOR;
	/**
	 * The shuffle and repeat icons use this color when their mode is off, and accentColor when it
	 * is on.
	 */
	private int defaultIconColor = DEFAULT_ACCENT_COLOR;

	// The RecyclerView that shows the list of tracks
	protected RecyclerView trackRecycler;
	protected LinearLayoutManager trackLayoutManager;

	// The playlist shown in the list
	private Playlist playlist;

	// Reference to the service and the connection used to get it once it starts
	private AudioService audioService;
	/**
	 * This is null until cacheConnection connects. Every use checks for null and otherwise starts
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * This pair prevents a double bind: serviceStarting is true from the bind request until
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheServiceBound;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean blinkOn = false;

	/** The current status text that is shown at the top of the media controls */
	private String statusText;

	/** The playlist menu item used for refreshing the playlist. */
	private MenuItem refreshMenuItem;

	/** A value indicating if the refresh action should be updated once the menu item is available */
	private boolean showRefreshProgress;

	/** A value indicating if the playlist can be expanded or refreshed */
	private boolean playlistExpandable;

	/** A value indicating if the refresh action is showing or needs to be shown */
	private boolean needRefreshAction;

	/** A value indicating if the share item is added to the context menu */
	private boolean shareMenuEnabled = true;

	/** A value indicating if the share action is shown in the options menu */
	private boolean shareActionEnabled = true;

	/** A value indicating if the ringtone item is added to the context menu */
	private boolean ringtoneMenuEnabled = true;

	/** A value indicating if the notification sound item is added to the context menu */
	private boolean notificationMenuEnabled = true;

	/** A value indicating if the alarm sound item is added to the context menu */
	private boolean alarmMenuEnabled = true;

	/** A reference to any pending cache refresh task or null if there is none */
	private CacheRefreshTask cacheTask;

	/** A reference to the cache query task */
	private CacheQueryTask cacheQueryTask;

	/** Last known screen rotation */
	private int lastRotation = -1;

	/** A handler used to post dialog updates to the main thread */
	private final Handler handler = new Handler();

	/** A toast used so that successive toasts don't queue up */
	private Toast toast = null;

	/** A value indicating if the track information is showing */
	boolean showingTrackInfo;

	/** Track info that is shown in the dialog */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** The last scroll position */
	int trackInfoScrollY;

	/** The item that is currently pending a track info request */
	AudioItem pendingTrackItem;

	/** The track info task */
	TrackInfoTask trackInfoTask;

	/**
	 * This is null until onCreateDialog builds dialog 2, and onPrepareDialog fills it.
	 */
	private View trackInfoView;

	/** The most recently known info HTML */
	volatile String lastInfoHtml;

	// Constants used for saving and retrieving UI state in bundles
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * These keys are shared by onSaveInstanceState and onCreate. Changing a value loses that entry
	 * from state already saved.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	private static final String SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/** A value indicating if the first track should be played once the playlist is available */
	private boolean refreshOnResume;

	/** A value indicating if the activity is retaining non-configuration instance data */
	private boolean retainingInstance;

	// The context menu group IDs
	private static final int MENU_SET_AS_RINGTONE = 1;
	/**
	 * These group IDs are the cases of the switch in onContextItemSelected, so each must stay
	 * distinct. The item ID cannot hold the action because it holds the track position.
	 */
	private static final int MENU_SET_AS_NOTIFICATION = 2;
	private static final int MENU_SET_AS_ALARM = 3;
	private static final int MENU_SHARE_AUDIO = 4;
	private static final int MENU_SHOW_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_TRACK_STREAM = 11;
	private static final int MENU_DOWNLOAD_TRACK_ONLY = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_TRACK_NOW = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_RESET_TRACK = 18;
	private static final int MENU_CLEAR_DOWNLOADED_TRACK = 19;

	// Private preferences used for playlist modes
	private static final String AUDIO_PREFS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity";
	/**
	 * These preferences store enum names. Renaming a ShuffleMode or RepeatMode constant makes
	 * valueOf throw for values already stored.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// The maximum age of a saved playlist
	private static final long MAX_PLAYLIST_AGE_MILLIS = 24 * 60 * 60 * 1000;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio307359_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Gets the name of the analytics event for this activity type
	 */
	private static String getEventName() {
		// This always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// If the toolbar swatch is valid then use it for the controls background
		if (swatchColor != -1) {
			// -1 means no swatch, so the controls keep their layout background.
			toolbarColor = swatchColor;
			// After inflation the stub leaves the hierarchy. This lookup finds the controls only
			// if the inflated root carries this ID, and it returns null before inflation.
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the accent color
		applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the specified accent color to all the elements in the activity that use it
	 *
	 * @param color
	 *          the color to apply, or -1 to use the color from the toolbar theme
	 */
	private void applyColors(final int color) {
		// Use the provided color as the accent color if it's valid, otherwise use the theme color
		if (color == -1) {
			final int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor =
						ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, themeId));
			}
		} else {
			accentColor = color;
		}

		// The default icon color is derived from the toolbar theme and the accent color
		defaultIconColor = accentColor;
		final int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			defaultIconColor =
					ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, themeId), accentColor);
		}

		// Set the play and pause icons with the accent color
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the status text with the accent color
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		// Set the current time text with the accent color
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}

		// Set the previous and next icons with the accent color
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat icons use the default icon color
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}
	}

	/**
	 * Called when the activity is first created
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the custom toolbar title
		setToolbarTitle(R.string.Audio307359_activity_title);

		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ID defined in the inflated layout instead of giving the inflated
			// view a new one.
			controlsStub.setInflatedId(View.NO_ID);
			final View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Hook up the media control buttons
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Hook up the recycler view
		trackRecycler = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its items, so adapter changes do not force the
		// RecyclerView itself to be measured again.
		trackRecycler.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(trackLayoutManager);

		// -1 means no listening text has been chosen yet.
		if (listeningThemeColor == -1) {
			listeningThemeColor = ListeningText.getDefaultId(this);
		}

		// If we're restoring a previous state
		boolean refreshUI = false;
		if (savedInstanceState != null) {
			// Get the current state of the track info dialog
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

			// Restore the most recent HTML
			lastInfoHtml = savedInstanceState.getString(LAST_HTML);

			// Restore any pending track info item
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// If track info is pending, set a flag to refresh the UI
			if (pendingTrackItem != null) {
				// A track info request that was in progress when the state was saved counts as UI
				// to refresh. That makes the playlist load below pass zero instead of the one-day
				// limit.
				refreshUI = true;
			} else {
				// Otherwise just remember the track info if we have any
				refreshUI = showingTrackInfo;
			}

			// Restore the track info
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			// Restore the status text
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the show refresh action value
			showRefreshProgress = savedInstanceState.getBoolean(SHOW_REFRESH_PROGRESS);

			// Restore the refresh action indicator
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			// Restore the expand playlist value
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_EXPAND);
		}

		// Start out by refreshing the track list
		refreshOnResume = savedInstanceState == null;

		// If the playlist loader or expander isn't running then make sure the playlist has data in it
		if (!Audio307359_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist is expandable
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio307359_track_types, R.array.Audio307359_track_files);

			// If the playlist is expandable then load the stored playlist from the file
			if (playlistExpandable) {
				// Set the refresh action indicator
				needRefreshAction = true;

				// On a fresh start, with no track info showing or pending, a saved playlist up to
				// MAX_PLAYLIST_AGE_MILLIS old is requested. When the info dialog is being
				// restored, zero is passed as the limit instead.
				loadPlaylist(!showingTrackInfo && !refreshUI ? MAX_PLAYLIST_AGE_MILLIS : 0L);
			} else {
				// Get the playlist from the resources
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This path must match the one in expandPlaylist, so built and expanded playlists
				// are treated as the same list.
				builder.id = "Audio307359/playlist_790267_647135_307359";
				final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio307359_track_files,
						R.array.Audio307359_track_titles, R.array.Audio307359_track_descriptions,
						R.array.Audio307359_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from the stored preferences, so a rebuilt playlist keeps the
				// user's choice.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// Check if the playlist is expandable
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these values. A restored instance keeps the ones
				// read from the bundle.
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio307359_track_types, R.array.Audio307359_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is still expanding the playlist then update the refresh action
			if (Audio307359_PlaylistManager.isExpanding(this)) {
				// If the menu item does not exist yet, this only records that progress must be
				// shown once the menu is created.
				showRefreshAction();
			}
		}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad
		AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Find the current device rotation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the default colors now
		applyColors(-1);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Continue the pending request if the write settings permission was granted
		if (requestCode == REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// This resumes the ringtone request that was interrupted to grant write-settings
				// access. The code and argument live only in fields and are not written to the
				// saved state bundle. A recreated activity therefore sees -1 and nothing resumes.
				if (permissionRequestCode != -1 && permissionRequestArg != -1) {
					requestStoragePermission(permissionRequestCode, permissionRequestArg);
				}
			} else {
				// When access was still refused, the pending request is dropped, so a later result
				// cannot act on a stale position.
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * These are managed dialogs: 2 is the track info dialog and 3 is the progress dialog.
	 * onCreateDialog runs once per ID until removeDialog, and onPrepareDialog runs before every
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Create the dialog
		Dialog dialog = null;
		switch (id) {
		case 2:
			// Inflate the track info view and add it to the dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Clear the showing flag so it won't be recreated or restored
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							// Clear the showing flag so it won't be recreated or restored
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			// Show the progress dialog
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// If we have a track info task then cancel it
					if (trackInfoTask != null) {
						// Cancelling with true also interrupts a running background task.
						trackInfoTask.cancel(true);
						// The pending item is cleared so it is not saved and restarted after
						// recreation.
						trackInfoTask = null;

						// Ignore any pending result by clearing the pending info item
						pendingTrackItem = null;

						// Remove the progress dialog
						removeDialog(3);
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
		// For ID 3 the work starts here rather than in onCreateDialog, so each showDialog(3)
		// starts a fresh lookup.
		super.onPrepareDialog(id, dialog);

		// Check the id
		if (id == 2) {
			// When the track info view is created, update it
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title shows a placeholder. Other empty sections are hidden together
				// with their heading and divider.
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set the artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the Shoutcast info
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the description
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog content is laid out.
						// Before layout there is no content height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Get the track item that was saved when the dialog was shown
			final AudioItem item = pendingTrackItem;

			// Check if there is pending track info
			if (item != null) {
				// Start getting the metadata depending on the track type
				if (item.type.isLiveStream()) {
					// A live item is queried only when its URI differs from lastInfoHtml.
					// Otherwise the dialog opens without Shoutcast data.
					if (isNewInfoHtml(item.uri)) {
						// The item is kept pending while the task runs, so onSaveInstanceState can
						// save it and a recreated activity repeats the request.
						pendingTrackItem = item;
						final MetadataTask task = new MetadataTask(new Audio307359DownloadCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// Show the track info without any Shoutcast info
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Check how to get the info
					pendingTrackItem = item;
					if (item.isAsset()) {
						// Get the metadata from the asset file
						final AssetInfoTask task = new AssetInfoTask(new Audio307359TrackInfoCallback(this, item));
						trackInfoTask = task;
						try {
							String filename = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// A missing folder leaves the asset name unchanged. For example,
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws for a missing asset and for one stored compressed in
							// the APK. Both end in the catch below.
							final AssetFileDescriptor assetFd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { assetFd });
						} catch (final IOException e) {
							// Switch back to the main thread to show the title and description
							e.printStackTrace();
							// Both values are cleared so the failed request is neither saved nor
							// retried after recreation.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// The dialog change is posted so it runs after the current showDialog
								// call has finished preparing the dialog.
								handler.post(new Audio307359UpdateRunnable(this, item));
							}
						}
					} else {
						// Get the metadata from the item URL
						final UrlInfoTask task = new UrlInfoTask(new Audio307359TrackInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// Switch back to the main thread to remove the progress dialog
				handler.post(new Audio307359ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the action share
		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If we need the refresh action then store the menu item
		if (needRefreshAction) {
			// The item is kept so expansion progress can be toggled later. Progress requested
			// before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshAction();
			}
		} else {
			// Without the refresh action the item is removed and the reference dropped, so show
			// and hide calls only set the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Create the menu
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called when the activity is being destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop any track info tasks
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Release the audio service reference
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Check which item was clicked
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Inform the user there is no current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Save the list state and then expand the playlist
			savePlaybackPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat modes are accepted from the menu only once a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			// Build the currently playing info text as best we can
			String shareMessage = "";
			// The share text is built from the service when it has a track. It is the formatted
			// title, then a space and the item URI when the item shows it.
			if (audioService != null && audioService.isPrepared()) {
				final String title = audioService.getNowPlayingText();
				// The no-track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, title);
				}
				final AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isWebUrl()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = describeTrack(playlist.getCurrentItem());
			}

			// Check if there is no text to share
			final String message = shareMessage.length() == 0
					? getString(R.string.listening_to, ListeningText.getText(this, listeningThemeColor))
					: shareMessage;

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		// Unhandled items, including repeat modes with no playlist, fall through to the parent
		// class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Get the shuffle submenu and set one item checked
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				final int menuId =
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				final MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Get the repeat submenu and set one item checked
		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			final SubMenu submenu = repeatModeMenuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int menuId;
				switch (mode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		// The list position is saved on every pause, so the next refreshTrackList returns to it.
		super.onPause();

		// Save the list state
		savePlaybackPosition();

		// Reset the retaining flag (only a call to onRetainCustomNonConfigurationInstance()
		// will set this)
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		// Check which request we're responding to
		switch (requestCode) {
		case AWAITING_STORAGE_PERMISSION_FOR_RINGTONE:
			// If the request was cancelled the results arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The stored argument is the playlist position chosen in the context menu.
				setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case AWAITING_STORAGE_PERMISSION_FOR_NOTIFICATION:
			// If the request was cancelled the results arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case AWAITING_STORAGE_PERMISSION_FOR_ALARM:
			// If the request was cancelled the results arrays are empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// Other requests go to the parent class
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset the request code and single-used argument
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh the playlist if possible
		if (playlistExpandable) {
			AdManager.refresh();

			// Check the current status of the playlist
			final PlaylistStatus status = Audio307359_PlaylistManager.getStatus(this);
			// An expanded list is expanded again and a saved one is reloaded. Any other status
			// leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist file
				loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set the flag so we know the data should be kept in the retainer
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the pending track info item
		if (pendingTrackItem != null) {
			// The item is saved only when present, so a restore without the key yields null and no
			// request is repeated.
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		// Save the most recent HTML
		outState.putString(LAST_HTML, lastInfoHtml);

		// Save whether or not track info is showing
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// Save the scroll position if track info is showing
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is saved only while the dialog shows. Otherwise the key is
			// absent and the restore uses 0.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		// Save the track info
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save the show refresh action value
		outState.putBoolean(SHOW_REFRESH_PROGRESS, showRefreshProgress);

		// Save the refresh action indicator
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		// Save the expand playlist value
		outState.putBoolean(PLAYLIST_CAN_EXPAND, playlistExpandable);

		// Save the status text
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the default player type from the preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the service
		if (!serviceBound && !serviceStarting) {
			// serviceStarting is set before binding, so a repeated onStart before the connection
			// arrives does not bind twice. Both flags are cleared together in onStop only once the
			// bind has completed.
			serviceStarting = true;
			final Intent startIntent =
					new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START", null, this,
							AudioService.class);
			startIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
			// Binding does not call onStartCommand, so this intent reaches the service only
			// through onBind. BIND_AUTO_CREATE creates the service if it is not running.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a new receiver instance and register a filter so it can get service updates
		if (audioServiceReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
			filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED");
			filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED");
			filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create a new receiver instance and register a filter so it can get ringtone updates
		if (ringtoneReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create a new receiver instance and register a filter so it can get playlist manager
		// updates
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Bind to the cache service
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Synchronize the play/pause button and media controls
		syncSeekBar();
	}

	@Override
	protected void onStop() {
		// The playlist is saved and the cache task cancelled before unbinding, and the receivers
		// are unregistered here. onStart registers fresh instances, because each field is nulled
		// after unregistering.
		super.onStop();

		// Save the playlist if it is not already being saved or expanded
		if (playlistExpandable && !Audio307359_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// If we have a reference to the cache task, cancel it
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Unbind from the cache service
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;

		// Clear status and seek bar views
		trackTitleView = null;
		// Clearing these makes the next onStart and syncSeekBar look the views up again.
		seekBar = null;

		// This also resets showRefreshProgress, so the progress is not shown again on the next
		// menu creation unless expansion is still running.
		hideRefreshAction();
	}

	/**
	 * Sets the content view. This should only be called once on creation.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Check which menu item was pressed and get its position
		boolean handled = true;
		// The item ID carries the track position and the group ID carries the action, because
		// onTrackContextMenu adds every entry as add(action, position, 0, title).
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_SET_AS_RINGTONE:
				if (ringtoneMenuEnabled) {
					// If we can write system settings then check for and request storage permissions
					if (canWriteSettings()) {
						// The order is write-settings access first, then the storage permission,
						// then setAsRingtone. The position travels as the request argument through
						// each step.
						requestStoragePermission(AWAITING_STORAGE_PERMISSION_FOR_RINGTONE, position);
					} else {
						// Otherwise request write system settings
						requestWriteSettingsPermission(AWAITING_STORAGE_PERMISSION_FOR_RINGTONE, position);
					}
				}
				break;
			case MENU_SET_AS_NOTIFICATION:
				if (notificationMenuEnabled) {
					// If we can write system settings then check for and request storage permissions
					if (canWriteSettings()) {
						requestStoragePermission(AWAITING_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
					} else {
						// Otherwise request write system settings
						requestWriteSettingsPermission(AWAITING_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
					}
				}
				break;
			case MENU_SET_AS_ALARM:
				if (alarmMenuEnabled) {
					// If we can write system settings then check for and request storage permissions
					if (canWriteSettings()) {
						requestStoragePermission(AWAITING_STORAGE_PERMISSION_FOR_ALARM, position);
					} else {
						// Otherwise request write system settings
						requestWriteSettingsPermission(AWAITING_STORAGE_PERMISSION_FOR_ALARM, position);
					}
				}
				break;
			case MENU_SHARE_AUDIO:
				if (shareMenuEnabled) {
					// Create an intent to share the text
					Intent intent = null;
					if (playlist != null) {
						// Get the selected item from the playlist
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String message = describeTrack(item2);

							// Check if there is no text to share
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ListeningText.getText(this, listeningThemeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							// Otherwise inform the user
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						// Otherwise inform the user
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_SHOW_TRACK_INFO: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();

						// Show the progress dialog
						pendingTrackItem = item2;
						// showDialog(3) makes onPrepareDialog start the lookup for the pending
						// item.
						showDialog(3);
					}
				}
				break;
			}
			case MENU_DOWNLOAD_TRACK_STREAM: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					// Only cacheable, non-live tracks can be downloaded.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							// The last argument matches the AUTOPLAY extra of the intent path
							// below: true here and false for download only.
							cacheService.download(item2.uri, false, true);
						} else {
							// Start the cache service with the download request
							final Intent intent = new Intent(
									"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item2.uri);
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case MENU_DOWNLOAD_TRACK_ONLY: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.uri, false, false);
						} else {
							// Start the cache service with the download request
							final Intent intent = new Intent(
									"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item2.uri);
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service. There is no intent path for it.
				if (playlist != null && cacheService != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			case MENU_PLAY_TRACK: {
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PLAY_TRACK_NOW: {
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PAUSE_TRACK: {
				// If the selected track is the current track then pause it
				if (audioService != null && playlist != null) {
					final boolean handled2 =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (handled2) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						final Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			}
			case MENU_STOP_TRACK: {
				// If the selected track is the current track then stop it
				if (audioService != null && playlist != null) {
					final boolean handled2 =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (handled2) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						final Intent stopIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}
			case MENU_RESET_TRACK: {
				if (audioService != null && playlist != null) {
					boolean changed;
					// The current track is also sought to 0. Any track's stored cache progress is
					// reset when the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						// Refresh the adapter
						final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_CLEAR_DOWNLOADED_TRACK: {
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item2.uri);
						} else {
							// Start the cache service with the delete request
							final Intent intent = new Intent(
									"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				// An unknown group goes to the parent class. A known action that is disabled or
				// finds no playlist still reports handled as true.
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the context menu when the user long clicks a track.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Set the header of the menu to the title of the selected item
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);

				// Add the menu to show track info
				contextMenu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Check if setting as the ringtone is enabled and the device is a phone
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Check if setting as a notification sound is enabled
			if (notificationMenuEnabled) {
				contextMenu.add(MENU_SET_AS_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			// Check if setting as the alarm is enabled
			if (alarmMenuEnabled) {
				contextMenu.add(MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(MENU_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
			}

			// Offer the offline cache and playback groups where their handlers act
			if (item != null) {
				final boolean cached = cacheService != null && cacheService.isCached(item.uri);
				final boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
					if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						contextMenu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					} else {
						contextMenu.add(MENU_DOWNLOAD_TRACK_STREAM, position, 0, R.string.audio_context_menu_download_and_play);
						contextMenu.add(MENU_DOWNLOAD_TRACK_ONLY, position, 0, R.string.audio_context_menu_download);
					}
				}
				contextMenu.add(MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_now);
				contextMenu.add(MENU_PLAY_TRACK_NOW, position, 0, R.string.audio_context_menu_play_next);
				if (current) {
					contextMenu.add(MENU_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
					contextMenu.add(MENU_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
				}
				if (current || audioService != null && cacheService != null) {
					contextMenu.add(MENU_RESET_TRACK, position, 0, R.string.audio_context_menu_reset_position);
				}
				if (cached) {
					contextMenu.add(MENU_CLEAR_DOWNLOADED_TRACK, position, 0, R.string.audio_context_menu_clear_cache);
				}
			}
		}
	}

	/**
	 * Sets the track to be played and starts the playback service
	 *
	 * @param index
	 *          the integer index of the track to be played
	 */
	private void playTrackAt(final int index) {
		// The UI index is updated even without a service, so the list still marks the chosen
		// track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the item at the specified index and play it
		final TrackListAdapter adapter = (TrackListAdapter) trackRecycler.getAdapter();
		// The item is taken from the adapter, so nothing plays until the adapter exists.
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Set the playlist, set the start index to the beginning and reset the position
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clear the track title view so it will be looked up again
			trackTitleView = null;

			// Bind to the service if it hasn't been bound
			if (!serviceBound) {
				serviceStarting = true;
				// If the bind was lost, binding again restores the audioService reference. Until
				// the connection arrives, the seek bar is not synced.
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Otherwise update the progress bar immediately
				syncSeekBar();
			}
		}
	}

	/**
	 * Called when a track in the list is clicked.
	 *
	 * @param index
	 *          the index of the item clicked
	 */
	@Override
	public void onTrackClick(final int index) {
		// Negative indexes, such as RecyclerView's -1 for no position, are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles clicks on the media control buttons.
	 *
	 * @param view
	 *          the View that was clicked
	 */
	@Override
	public void onClick(final View view) {
		// Check if a view was clicked
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the UI playlist to the service and uses its current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent playIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Check if the current playlist is playing
				if (isPlayingPlaylist()) {
					final Intent prevIntent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					// Just move back in the UI playlist
					playlist.previous();
					final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Check if the current playlist is playing
				if (isPlayingPlaylist()) {
					final Intent nextIntent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// Just advance the UI playlist
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through the repeat modes
				final Playlist.RepeatMode mode = getRepeatMode();
				// The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Updates the mini-player status text with the specified text string
	 *
	 * @param text
	 *          a string with the status
	 */
	private void setTrackTitle(final String text) {
		// statusText is stored even when the view is missing, so it can be saved and restored.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gets the name of the specified type of ringtone.
	 *
	 * @param type
	 *          the type of ringtone for which to get the name
	 * @return a String with the name of the ringtone
	 */
	private String getRingtoneTypeName(final int type) {
		String msg;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			msg = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			msg = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			msg = getString(R.string.alarm_sound);
			break;
		default:
			// Throw an exception for all other types
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return msg;
	}

	/**
	 * Starts the playlist manager service to expand the playlist and save it afterwards.
	 */
	private void expandPlaylist() {
		// Create the service intent
		final Intent intent =
				new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio307359_PlaylistManager.class);
		// The manager receives an empty playlist carrying the owner and current modes before the
		// service starts. The path must match the one used in onCreate.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio307359/playlist_790267_647135_307359";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio307359_PlaylistManager.setCurrentPlaylist(builder.build());
		// These are the same resource arrays used to build the playlist in onCreate.
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio307359_track_files);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio307359_track_titles);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio307359_track_descriptions);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio307359_track_types);
		// This is the same file name used by loadPlaylist and savePlaylistFile, so all three act
		// on one file.
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
				"Audio307359_playlist.json");
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(intent);

		// Update the refresh action item if already available
		showRefreshAction();
	}

	/**
	 * A function used to refresh the list of tracks.
	 */
	private void refreshTrackList() {
		if (trackRecycler != null) {
			if (trackRecycler.getAdapter() == null) {
				// If there is no existing adapter, create a new one
				trackRecycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307359));
			} else {
				// Otherwise just update the playlist for the existing adapter
				final TrackListAdapter adapter = (TrackListAdapter) trackRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the saved list position
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// This is the index written by savePlaybackPosition, defaulting to the first row.
				int index = prefs.getInt("listIndex", 0);
				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(index);
				}
			}

			// If the first track should be played and the service is available
			if (refreshOnResume && playlist != null && audioService != null) {
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this same
				// playlist is left alone.
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					// refreshOnResume is set only when the activity was created without saved
					// state, so the first track plays automatically at most once per fresh start.
					playTrackAt(0);
				}

				// Reset the refresh flag
				refreshOnResume = false;
			}
		}
	}

	/**
	 * Gets the repeat mode from the preferences, the playlist or the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf. OFF is the default when nothing is stored.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Gets the shuffle mode from the preferences, the playlist or the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf. SEQUENTIAL is the default when nothing is
			// stored.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Passes the newly loaded playlist to the audio service, keeping the current track where possible.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			// Get the current service playlist
			final Playlist servicePlaylist = audioService.getPlaylist();
			// Without a service playlist, the loaded one is handed over as is.
			if (servicePlaylist != null) {
				Playlist.refreshState();

				// If the service is already on the UI playlist instance, the index remap below is
				// skipped. A service on an unrelated playlist is left untouched by the early
				// return.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// Keep the currently playing track index for the new playlist if available
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// For example, if the playing track moved from position 3 to 5 in the reloaded
					// list, index 5 is selected. For -1 the loaded playlist keeps its own current
					// index.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copy the service player state
				loadedPlaylist.playerState = audioService.getState();
			}

			// Set the loaded playlist as the service playlist
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives playlist information from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Check if the service is playing the old UI playlist
				final boolean serviceWasPlayingUiPlaylist =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Get the repeat and shuffle modes that are preserved
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				// Both modes are read before the playlist field is replaced, so the user's choice
				// carries over to the loaded list.
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Get the loaded playlist and set its repeat and shuffle modes to the preserved values
				final Playlist loadedPlaylist = Audio307359_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list of tracks with the new tracks
					refreshTrackList();

					// Update the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist file
					savePlaylistFile();

					// This flag was evaluated against the playlist before it was replaced above. A
					// service with no playlist also counts as playing the UI one.
					if (serviceWasPlayingUiPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Synchronize the seek bar
					syncSeekBar();

					// If the service is paused and is playing the UI playlist then start the blinking
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist in order to refresh it
				expandPlaylist();
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Check if the service is playing the old UI playlist
				final boolean serviceWasPlayingUiPlaylist =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Get the repeat and shuffle modes that are preserved
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Get the expanded playlist and set its repeat and shuffle modes to the preserved values
				final Playlist loadedPlaylist = Audio307359_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Unlike the loaded case, nothing is saved here, because expandPlaylist asks
					// the manager to save after expanding.
					syncServicePlaylist(playlist);

					// Refresh the list of tracks with the new tracks
					refreshTrackList();

					// Update the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceWasPlayingUiPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The expanding is finished
				hideRefreshAction();
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Update the refresh action if there was an error expanding the playlist
				final String statusStr = intent.getStringExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					// Only a failed expansion stops the refresh progress. Other error statuses
					// leave it running.
					case ERROR_EXPANDING:
						// This ends the refresh progress started by expandPlaylist.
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
	 * Receives results from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Receives playback updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Make sure the current playlist is the active UI playlist
			if (isPlayingPlaylist()) {
				if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(action)) {
					final String playbackState =
							intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
					intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a state name that is not an
					// AudioService.PlaybackState constant.
					switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseVisibility(true);

						// Stop blinking and show the current time
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the media progress to the beginning
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseVisibility(false);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the status text unless it shows that there is no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// Synchronize the seek bar
						syncSeekBar();

						updatePlayPauseVisibility(true);

						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						// A pause shows the play button again.
						updatePlayPauseVisibility(false);

						// The time text blinks while paused.
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					default:
						break;
					}

					// Refresh the list, which updates the highlighted track
					final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
					// notifyDataSetChanged redraws every row, which updates the highlighted track.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the progress bar
					if (seekBar != null) {
						// The position is in milliseconds, matching the seek bar maximum set in
						// syncSeekBar.
						final int seekPosition = intent.getIntExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the now playing text
					String text = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track placeholder. While stopped, a
					// non-placeholder status is cleared rather than replaced.
					if (text != null && text.length() != 0) {
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR".equals(action)) {
					// Show the error as the now playing text
					final String message =
							intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
					// Errors without a message leave the status unchanged.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives updates from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Sets the current time text
	 *
	 * @param text
	 *          A string with the current time in minutes and seconds
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the total time text
	 *
	 * @param text
	 *          A string with the total time in minutes and seconds
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Synchronizes the seek bar with the player media position
	 */
	private void syncSeekBar() {
		// The seek bar is always looked up again, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// If the UI playlist is playing then get the duration
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// Initialize the progress bar and its text
				if (audioService.isPrepared()) {
					// The maximum is the duration in milliseconds, the same unit used for
					// position, SEEK_POSITION and seekTo.
					seekBar.setMax(audioService.getDuration());

					// Set the track title if it has not been set
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the current position
					final int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none yet, so the bar and time text
					// are reset.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// Make sure the current time and progress are cleared
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set the total time
					final int millis = audioService.getDuration();
					if (millis != -1) {
						setTotalTimeText(TimeFormatter.format(millis));
					} else {
						setTotalTimeText("0:00");
					}

					// Start updating the progress bar
					if (audioService.isPlaying()) {
						// The first update comes after 1000 ms. progressUpdater then reschedules
						// itself each second while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Make sure the progress is cleared if there is no track
					seekBar.setProgress(0);
				}

				// Set the seek bar change listener so it can pass events back to the audio service
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						// fromUser filters out setProgress calls made by broadcasts and
						// progressUpdater, so only a drag seeks the player.
						if (fromUser && audioService != null) {
							// Jump the media player to the new progress if the UI playlist is playing
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							// Set the current time text from the progress
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				// Update the play and pause visibility
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				// Prevent any progress bar changes
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Requests the storage permission if needed, then sets the ringtone.
	 */
	private void requestStoragePermission(final int requestCode, final int arg) {
		// Save the request information so it can be retrieved after the confirmation
		permissionRequestCode = requestCode;
		// Both values are stored before any dialog or system prompt is shown, because the
		// callbacks and onRequestPermissionsResult read them back from these fields.
		permissionRequestArg = arg;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Check if the user has denied the permission before and if so inform them why permission
			// is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String prompt = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								// The request code stored in the field is used rather than the
								// parameter, because the dialog answer can arrive after another
								// request has replaced it.
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission
									ActivityCompat.requestPermissions(Audio307359.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								// Negative and any other answer both drop the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Clear the permission request information
									permissionRequestCode = -1;
									permissionRequestArg = -1;
									break;
								}
							}
						};
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								// Clear the permission request information
								permissionRequestCode = -1;
								permissionRequestArg = -1;
							}
						};

				// Show the confirmation dialog
				showConfirmDialog(prompt, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Set the file as the specified ringtone type since we already have permission
			switch (requestCode) {
			case AWAITING_STORAGE_PERMISSION_FOR_RINGTONE:
				setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
				break;
			case AWAITING_STORAGE_PERMISSION_FOR_NOTIFICATION:
				setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case AWAITING_STORAGE_PERMISSION_FOR_ALARM:
				setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Clear the permission request information
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	/**
	 * Sets the specified track as the system ringtone, notification sound or alarm sound,
	 * depending on the provided type.
	 *
	 * @param index
	 *          the index of the AudioItem to set
	 * @param type
	 *          one of the RingtoneManager types
	 */
	private void setAsRingtone(final int index, final int type) {
		// Only set the sound if external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				// Check if the item is valid
				if (item != null) {
					// Check if the item is a live stream
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone cannot be set on a device without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// The service receives the item, the playlist folder used to resolve
						// assets, and the sound type.
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					// Inform the user there was a problem with the selected index
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Inform the user there is no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Saves the current state of the list for restoring on the next startup.
	 */
	private void savePlaybackPosition() {
		if (trackLayoutManager != null) {
			// -1 is returned when no row is completely visible, for example with an empty list, so
			// the first row is stored instead.
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Save the first visible item position in the track list
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Save the playlist player state
					if (playlist != null) {
						// The state is stored by enum name together with the playlist's current
						// index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The connection used to get the audio player service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Get the service instance from the binder
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
			// This flag is set before syncSeekBar and playTrackAt run below, so playTrackAt does
			// not bind a second time.
			serviceBound = true;

			// Hook up the seekbar updating
			syncSeekBar();

			// Check if the service is paused and if so, start the blinking
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Check if the UI playlist has been set
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts the UI playlist. A matching
				// one replaces the UI playlist, so both share the same instance.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the service playlist to keep in sync
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service playlist
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Update the adapter
					final TrackListAdapter adapter = (TrackListAdapter) trackRecycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Play the first track if needed
				if (refreshOnResume) {
					// Whichever of refreshTrackList and this callback runs first with both the
					// playlist and the service present starts the first track, by the same rule.
					// Each clears the flag so the other does not start it again.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0);
					}
					refreshOnResume = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// Get the service instance from the binder
			cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Use the cache file for these tracks
			cacheService.switchCache("Audio307359_cache.dat");

			// Check the cached state of the tracks
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio307359.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// The pending query task is dropped with the connection, because it depends on the
			// bound service.
			cacheServiceBound = false;

			// Clear the query task
			cacheQueryTask = null;
		}
	};

	/**
	 * Blinks the current playback time.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// If the blink is currently on then show it, otherwise hide it
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Change the state of the blink
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Keeps the seek bar up to date while the track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// Update the seek bar with the current position
				if (seekBar != null) {
					final int millis = audioService.getCurrentPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTimeText(TimeFormatter.format(millis));
					} else {
						// SeekBar clamps progress below its minimum, so -1 shows the bar at the
						// start.
						seekBar.setProgress(millis);
						setCurrentTimeText("0:00");
					}

					// If the service is still playing, schedule the next update
					if (audioService.isPlaying()) {
						// The chain ends once playback stops, or once onStop has nulled the seek
						// bar.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the UI playlist itself is
	 * playing.
	 */
	private void updatePlayPauseVisibility(final boolean playing) {
		// Only show the pause button if the UI playlist is playing
		final boolean isPlayingUiPlaylist = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingUiPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingUiPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
		// Set the shuffle mode for the UI playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			// The mode is set on the service playlist even when it is not shuffled, so later
			// advances follow it.
			servicePlaylist.shuffleMode = mode;

			// Only shuffle the service playlist if it doesn't have the same tracks as the UI playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// Show the updated shuffle icon
		updateShuffleIcon(mode);

		// Save the shuffle mode preference
		final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// This is the value getShuffleMode reads back, so the menu, the icon and new
				// playlists follow it.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Show the message so the user knows what mode is now active
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the accent color. Other modes reset
	 * the drawable and use the default icon color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		// Set the repeat mode for the audio service and the UI playlist
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the icon to match the new repeat mode
		updateRepeatIcon(mode);

		// Save the repeat mode preference
		final SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// This is the value getRepeatMode reads back for the menu, the icon and new
				// playlists.
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show the message so the user knows what mode is now active
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Updates the repeat indicator for the specified repeat mode.
	 *
	 * @param mode
	 *          the current repeat mode
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// Only single-track repeat uses the repeat-one drawable. All-tracks repeat is
				// shown by the accent color.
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
				imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private boolean canWriteSettings() {
		// On API 23 (Marshmallow) and higher check the write settings permission, otherwise
		// assume we already have it
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true if the device has telephony, i.e. can use a ringtone.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// When no TelephonyManager is returned, the device is treated as having telephony. Only
		// PHONE_TYPE_NONE counts as a device without it.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the user for the write system settings permission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int arg) {
		// Save the request information so it can be retrieved after the confirmation
		permissionRequestCode = requestCode;
		permissionRequestArg = arg;

		final String prompt = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener dialogClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Bring up the activity to confirm the requested permission
							final Intent permissionIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings screen for this app. The
							// answer comes back in onActivityResult under
							// REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS.
							permissionIntent.setData(Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri"));
							startActivityForResult(permissionIntent, REQUEST_ACTIVITY_MANAGE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear the permission request information
							permissionRequestCode = -1;
							permissionRequestArg = -1;
							break;
						}
					}
				};
		final DialogInterface.OnCancelListener dialogCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Clear the permission request information
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				};

		// Show the confirmation dialog
		showConfirmDialog(prompt, dialogClickListener, dialogCancelListener);
	}

	/**
	 * Shows a confirmation dialog with the specified prompt text.
	 *
	 * @param prompt
	 *          the String prompt for the dialog
	 * @param clickListener
	 *          the OnClickListener to apply to the dialog buttons
	 * @param cancelListener
	 *          the OnCancelListener to apply to the dialog if it is canceled by the user
	 */
	private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows a toast to the user. If a previous toast is already showing it is replaced.
	 *
	 * @param toastMessage
	 *          the String text for the message
	 */
	private void showToast(final String toastMessage) {
		// A single Toast is reused, so rapid mode changes replace its text instead of queuing more
		// toasts.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Update the toast text and show it
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Shows the retrieved track info in the track info dialog on the main thread.
	 *
	 * @param podcast
	 *          the AudioItem being queried
	 * @param info
	 *          the ShoutcastInfo for the item
	 */
	void showTrackInfo(final AudioItem podcast, final ShoutcastInfo info) {
		// These two fields are cleared on the caller's thread. Everything that touches views or
		// dialogs is posted to the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
					removeDialog(3);

					final String EOL = System.getProperty("line.separator");

					// Update the track info data (the view will be built when the dialog is shown)
					if (info != null && info != ShoutcastInfo.empty()) {
						// The title stacks the item title, two line separators and the stream's
						// song title, for example "Station", a blank line, then "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = podcast.title + EOL + EOL + info.getSongTitle();
						} else {
							trackInfoTitle = podcast.title;
						}
						final StringBuilder sb = new StringBuilder();

						// A non-zero status reads as online and zero as offline.
						if (info.status != 0) {
							sb.append(getString(R.string.metadata_status_online));
						} else {
							sb.append(getString(R.string.metadata_status_offline));
						}
						sb.append(EOL);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners));
						sb.append(EOL);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(EOL);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(EOL);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = podcast.title;
						// An empty Shoutcast string hides that section in onPrepareDialog.
						trackInfoShoutcast = "";
					}

					// Set the additional track info data
					trackInfoArtist = "";
					// Empty artist, album and year fields are hidden by onPrepareDialog.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = podcast.description;
					// New info always opens at the top. Only a restored dialog reuses the saved
					// scroll position.
					trackInfoScrollY = 0;

					// Set the showing flag
					showingTrackInfo = true;

					// showDialog(2) leads to onPrepareDialog, which fills the view from the fields
					// set above.
					showDialog(2);

					isNewInfoHtml(podcast.uri);
				}
			});
		}
	}

	/**
	 * Checks if the specified text differs from the last known info HTML.
	 */
	private boolean isNewInfoHtml(final String text) {
		// A null text is never new. Any other text is new unless it equals lastInfoHtml.
		return text != null && !text.equals(lastInfoHtml);
	}

	/**
	 * Checks if the cached file for the specified track URI exists.
	 */
	private boolean cacheFileExists(final String uri) {
		// This is false when the cache service is not bound or the URI is null or empty.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Updates the refresh action item if it has been retrieved, otherwise remembers to do it later.
	 */
	private void showRefreshAction() {
		// If the menu item is not available yet, the flag defers the change to
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	/**
	 * Resets the refresh action item if it has been retrieved.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// The flag is cleared even without a menu item, so no deferred progress is shown later.
		showRefreshProgress = false;
	}

	/**
	 * Starts the playlist manager service to load the saved playlist file.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// The outcome is handled by PlaylistManagerReceiver through the PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED actions.
		final Intent intent =
				new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.LOAD", null,
						this, Audio307359_PlaylistManager.class);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
				"Audio307359_playlist.json");
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the current playlist file for recreation later.
	 */
	private void savePlaylistFile() {
		// The playlist is handed over through a static setter before the service starts, because
		// it is not placed in the intent.
		final Intent intent =
				new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.SAVE", null,
						this, Audio307359_PlaylistManager.class);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
				"Audio307359_playlist.json");

		// Hand the current playlist to the manager for saving
		Audio307359_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the playlist manager service for saving
		startService(intent);
	}

	/**
	 * Returns a boolean value indicating if the UI playlist is active on the audio service.
	 */
	private boolean isPlayingPlaylist() {
		// This is false when either the service or the playlist is missing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * For example, title "Song", artist "Artist" and album "Album" give "Song (Artist, Album)".
	 * Without a title only the URI is used. The result is formatted into listening_to.
	 */
	private String describeTrack(final AudioItem item) {
		String itemText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				itemText = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasYear) {
						itemText += year;
					}
					itemText += ")";
				}
				if (item.isWebUrl()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				itemText = item.uri;
			}
		}
		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Refreshes the cache status of the playlist tracks by checking track file existence and the
	 * playback state.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * This must be assigned before execute, because doInBackground dereferences it without a
		 * check.
		 */
		Audio307359 activity;

		@Override
		protected Boolean doInBackground(final Object... params) {
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both network flags are read once per run and apply to every track.
				final boolean checkCache = NetworkChecker.isStorageAvailable();
				final boolean autoDownload = NetworkChecker.canAutoDownload();

				// Check if the service is available
				if (activity.audioService != null) {
					final boolean playlistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different playlist, items are compared with
					// AudioItem.empty() instead of the service's item.
					final AudioItem currentItem =
							playlistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int len = activity.playlist.size();
					changed = false;
					// The loop stops at the next item once the task is cancelled.
					for (int i = 0; i < len && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);

								// If the cached file no longer exists then clear its playable flag
								if (cacheItem.playable && !(checkCache && activity.cacheFileExists(uri))) {
									activity.cacheService.setPlayable(uri, false);
									changed = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start downloading queued tracks that are cacheable
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playlistSame || !isCurrentItem)) {
									// The item is no longer playing so set it as stopped
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If the current item is playing or paused then update its status
							if (playlistSame && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the playable flags are checked.
					final int len = activity.playlist.size();
					changed = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;

							// If the cached file no longer exists then clear its playable flag
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).playable
									&& !(checkCache && activity.cacheFileExists(uri))) {
								activity.cacheService.setPlayable(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The result is boxed for AsyncTask and unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean changed) {
			// If anything changed then update the list adapter
			if (!isCancelled() && changed && activity.trackRecycler != null) {
				final RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
