/*
 * Drives a music-playlist screen that talks to two services through intents and broadcasts. At
 * start it asks Audio307379_PlaylistManager for a saved list. The manager answers by broadcast,
 * and an answer of no list makes the screen ask for one to be built. The screen binds to
 * AudioService for playback, and its controls follow the service's broadcasts only while the
 * service holds this screen's list. Track info is fetched behind managed dialog 3 and shown in
 * dialog 2, and the shown text is kept in fields that the saved-state bundle carries across a
 * restart.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen: its tracks (an asset .m3u named in its arrays) are loaded, expanded and saved
 * through Audio307379_PlaylistManager, played through AudioService from a tapped row or the
 * controls, and a track's info is fetched by the Audio307379* callbacks and shown in dialog 2.
 */
public class Audio307379 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Prefix for the manager's actions and broadcasts; suffixes such as "action.LOAD" or
	 * "broadcast.PLAYLIST_LOADED" are appended to it.
	 */
	private static final String MANAGER = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379.PlaylistManager.";
	/**
	 * Prefix for the extras the manager reads, such as FILENAME and MAX_AGE_MILLISECS.
	 */
	private static final String MANAGER_EXTRA = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.";
	/**
	 * The id given to the empty list that expandPlaylist hands to the manager.
	 */
	private static final String PLAYLIST_ID = "Audio307379/playlist_790267_647135_307379";
	/**
	 * The file the manager loads the list from and saves it to after expanding.
	 */
	private static final String PLAYLIST_FILE = "Audio307379_playlist.json";
	// A saved list up to a day old is used as it is; an older one is expanded again.
	private static final long PLAYLIST_MAX_AGE = 24L * 60 * 60 * 1000;
	/**
	 * Sent as EXTRA_PLAYER_TYPE in the intent used to bind the service.
	 */
	private static final int PLAYER_TYPE_MUSIC_PLAYER = 0;

	/**
	 * Managed dialog ids for showDialog and removeDialog. They are package-visible, so code
	 * outside this class can open or close the dialogs by id.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Group id of the track-info context menu item, which lets onContextItemSelected tell it apart
	 * from other menu items.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	// The track-info state, written by the Audio307379* callbacks.
	String lastErrorMessage;
	/**
	 * Title shown in dialog 2. handleDownload may append the stream's song title to it.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	/**
	 * Text of dialog 2's Shoutcast section, which handleDownload builds from the status page.
	 * Every other path leaves it blank.
	 */
	String trackDetails;
	String trackDescription;
	/**
	 * True while dialog 2 is up. Its OK and cancel handlers clear it, and onSaveInstanceState uses
	 * it to decide whether to save the scroll.
	 */
	boolean trackInfoShown;
	/**
	 * The item whose info the progress dialog fetches. onPrepareDialog reads it, so it must be set
	 * before showDialog(PROGRESS_DIALOG).
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of dialog 2. It is saved and restored across restarts and applied only after
	 * layout.
	 */
	int trackInfoScrollY;

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it touch
	 * views on that thread.
	 */
	final Handler handler = new Handler();
	private Playlist playlist;
	private TrackListAdapter adapter;
	private AudioService audioService;
	/**
	 * Records whether bindService succeeded, so onStop unbinds only a real binding.
	 */
	private boolean serviceBound;
	/**
	 * Content view of dialog 2. onCreateDialog creates it, onPrepareDialog and showSection fill
	 * it, and it is null until that dialog is first built.
	 */
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The list may arrive before or after the service connects. On connect, a list that is already
	 * loaded is shown again so the service can take it over, and then the controls are refreshed.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
			if (playlist != null) {
				showPlaylist(playlist);
			}
			updatePlayerUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only when the service goes away unexpectedly. Unbinding does not call it, so
			// onStop clears audioService itself.
			audioService = null;
		}
	};

	/** Playback broadcasts; the service sends them for whichever list it holds, so only this list's count. */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// A missing or empty text shows the no_track string instead of a blank title.
				trackTitleView.setText(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				trackTitleView.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			} else {
				// A new state, position or track: the controls and the row marks follow the service.
				updatePlayerUi();
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Answers from the playlist manager. The list itself is read from the manager's static current
	 * playlist, not from the intent.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist loaded = Audio307379_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					showPlaylist(loaded);
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list, or a stale one: build it again from the arrays.
				expandPlaylist();
			}
		}
	};

	/** Moves the seek bar and the time while playing, once a second. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops without rescheduling when the service plays another list, is not prepared or
			// is paused; updatePlayerUi starts it again. A negative position is shown as 0.
			if (isPlayingCurrentPlaylist() && audioService.isPrepared()) {
				int position = audioService.getCurrentPosition();
				seekBar.setProgress(Math.max(position, 0));
				currentTimeView.setText(TimeFormatter.format(position));
				if (audioService.isPlaying()) {
					handler.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Shows a stream's info, as the item's title and description followed by what its status page
	 * gave (song title, listeners, bitrate). info is null or ShoutcastInfo.empty() when there is none.
	 */
	static void handleDownload(final Audio307379 activity, final AudioItem item, final ShoutcastInfo info) {
		// The task and the pending item are cleared at once, on whatever thread calls this. The
		// dialog work is posted to the handler so that it runs on the main thread.
		clearTrackInfoTask(activity);
		clearPendingTrackInfoItem(activity);
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.removeDialog(PROGRESS_DIALOG);
				activity.trackTitle = item.title;
				activity.trackDetails = "";
				// empty() is compared by reference, so only the very instance it returns counts as
				// no info.
				if (info != null && info != ShoutcastInfo.empty()) {
					String newline = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// For example, item "Radio A" with song "Song B" gives "Radio A", an empty
						// line, then "Song B". An empty song title leaves the item's title alone.
						activity.trackTitle = item.title + newline + newline + info.getSongTitle();
					}
					// A status of 0 reads as offline and any other value as online. The five stats
					// follow, one per line.
					activity.trackDetails = activity.getString(info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline + activity.getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners)
							+ newline + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ newline + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
							+ newline + activity.getString(R.string.metadata_bitrate, info.bitrate);
				}
				// A stream has no artist, album or year; these empty values make showSection hide
				// those sections.
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackYear = "";
				activity.trackDescription = item.description;
				resetTrackInfoScroll(activity);
				activity.trackInfoShown = true;
				activity.showDialog(TRACK_INFO_DIALOG);
			}
		});
	}

	/** The fetch is over: its task is dropped. */
	static void clearTrackInfoTask(Audio307379 activity) {
		activity.trackInfoTask = null;
	}

	/** New info is shown from the top of the dialog. */
	static void resetTrackInfoScroll(Audio307379 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** The item's info is in: no item waits for it any more. */
	static void clearPendingTrackInfoItem(Audio307379 activity) {
		activity.pendingTrackInfoItem = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return new AndromoActivity.ParentChecker().isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio307379_activity_title);

		// The controls are inflated into the stub before any of their views are looked up. With
		// NO_ID, the inflated layout keeps its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		playButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		findViewById(R.id.prev).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		// This screen offers no shuffle or repeat.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Only drags by the user seek, and only while the service plays this list. The setProgress
		// calls from progressUpdater arrive with fromUser set to false.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts without a list; showPlaylist gives it one once the list arrives.
		adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio307379);
		recyclerView.setAdapter(adapter);

		if (savedInstanceState != null) {
			// The track-info dialogs come back by themselves; their state comes back here.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The key name stands as it is, and it must match the one in onSaveInstanceState.
			lastErrorMessage = savedInstanceState.getString("LastBad7Html");
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			// Read in the order onSaveInstanceState writes them: title, artist, album, year,
			// details, description. The array is always written, so index 5 exists.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackTitle = info[0];
			trackArtist = info[1];
			trackAlbum = info[2];
			trackYear = info[3];
			trackDetails = info[4];
			trackDescription = info[5];
		}

		// Asked on every create. The answer arrives later by broadcast and goes to
		// playlistReceiver.
		loadPlaylist();

		// The hardware volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// The controls sit on the toolbar's colour, so they take the toolbar theme's text colour.
		int color = textColor != -1 ? textColor : ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this,
				ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme)));
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			((ImageButton) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		trackTitleView.setTextColor(color);
		currentTimeView.setTextColor(color);
		totalTimeView.setTextColor(color);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running, so the screen can connect
		// before anything plays.
		Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE_MUSIC_PLAYER);
		serviceBound = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered here and unregistered in onStop, so only a visible screen reacts, and each
		// register has exactly one unregister.
		registerReceiver(audioReceiver, filter);

		filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the once-a-second updates while the screen is hidden.
		handler.removeCallbacks(progressUpdater);
		unregisterReceiver(audioReceiver);
		unregisterReceiver(playlistReceiver);
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		// Unbinding does not trigger onServiceDisconnected, so the reference is dropped here.
		audioService = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running would answer a screen that is gone; the saved item starts it again.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Drops every runnable still queued, including a posted handleDownload update, error toast
		// or fallback.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastErrorMessage);
		outState.putBoolean("ShowingTrackInfo", trackInfoShown);
		// The scroll is read only from a showing dialog 2; otherwise 0 is saved.
		outState.putInt("TrackInfoScrollY", trackInfoShown && trackInfoView != null ? trackInfoView.getScrollY() : 0);
		// This order sets the indexes that onCreate reads back.
		outState.putStringArray("TrackInfo", new String[] { trackTitle, trackArtist, trackAlbum, trackYear,
				trackDetails, trackDescription });
	}

	/** Asks the manager for the saved list; it answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. */
	private void loadPlaylist() {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio307379_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file older than a day gets PLAYLIST_NOT_LOADED
		// and is rebuilt.
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE);
		startService(intent);
	}

	/**
	 * Asks the manager to build the list from the arrays, reading the .m3u entries, and to save it.
	 * The manager expands the list it holds, so an empty one with this screen's id goes first.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.ownerClassName = getClass().getName();
		Audio307379_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio307379_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio307379_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio307379_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio307379_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio307379_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The expanded list is written to PLAYLIST_FILE, so a later load within a day can use it.
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Lists list. When the service plays this screen's list, it takes the new instance, set at the
	 * track it plays, so both keep one cursor.
	 */
	private void showPlaylist(Playlist list) {
		if (audioService != null && list.isSameAs(audioService.getPlaylist())) {
			AudioItem current = audioService.getCurrentItem();
			if (current != null) {
				// The new instance is moved to the uri the service is playing, so its cursor
				// matches the service.
				list.setCurrentIndex(list.indexOfUri(current.uri));
			}
			// The player state is copied too, so the adapter's marks for the new instance match
			// the service.
			list.playerState = audioService.getState();
			audioService.setPlaylist(list);
		}
		playlist = list;
		adapter.setPlaylist(list);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Hands this screen's list to the service and plays the track at position. */
	private void playTrack(int position) {
		// Does nothing until the service is connected and the list is loaded, or when the index is
		// outside the list.
		if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			startService(intent);
		}
	}

	private void sendToService(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	/** Buttons, seek bar, times and title, from the service while it plays this screen's list. */
	private void updatePlayerUi() {
		// Any pending update is removed first, because progressUpdater.run() at the end may
		// schedule another, and without this two would run at once.
		handler.removeCallbacks(progressUpdater);
		boolean current = isPlayingCurrentPlaylist();
		// Preparing counts as playing, so the pause button shows while a track loads.
		boolean playing = current && (audioService.isPlaying()
				|| audioService.getState() == AudioService.PlaybackState.Preparing);
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		boolean prepared = current && audioService.isPrepared();
		// -1 means no duration while nothing of this list is prepared. A duration of 0 or -1
		// disables the seek bar and sets its max to 0.
		int duration = prepared ? audioService.getDuration() : -1;
		// A live stream has no duration, so it cannot be sought.
		seekBar.setEnabled(duration > 0);
		seekBar.setMax(Math.max(duration, 0));
		totalTimeView.setText(TimeFormatter.format(duration));
		trackTitleView.setText(current ? audioService.getNowPlayingText() : "");
		seekBar.setProgress(0);
		currentTimeView.setText(TimeFormatter.format(0));
		// Runs once now and reschedules itself only while playing.
		progressUpdater.run();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			// A negative cursor, or no list yet, starts from the first track.
			playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		} else if (id == R.id.pause && audioService != null) {
			sendToService(audioService.getPauseAction());
		} else if (id == R.id.prev || id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// While the service plays this list, prev and next go to the service, and its
				// broadcasts then refresh the rows.
				sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				// The service plays another list: only this list's cursor moves.
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// A negative position is ignored; playTrack checks the upper bound.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The item id is the position, read back in onContextItemSelected.
		AudioItem item = adapter.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getGroupId() != CONTEXT_MENU_GROUP_TRACK_INFO) {
			return super.onContextItemSelected(menuItem);
		}
		// The position stored as the item id is looked up in playlist. If the list is not loaded
		// yet, there is no item.
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (item != null) {
			pendingTrackInfoItem = item;
			// Preparing the progress dialog starts the fetch.
			showDialog(PROGRESS_DIALOG);
		}
		// True is returned for this group even without an item, so the event is always consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TRACK_INFO_DIALOG) {
			// Kept in trackInfoView so that onPrepareDialog and showSection fill this same view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both mark the dialog as closed, so it is not saved as
							// showing.
							trackInfoShown = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShown = false;
						}
					})
					.create();
		}
		if (id == PROGRESS_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and forgets the item.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					clearTrackInfoTask(Audio307379.this);
					clearPendingTrackInfoItem(Audio307379.this);
					// Removed so that the next showDialog(PROGRESS_DIALOG) builds it again.
					removeDialog(PROGRESS_DIALOG);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so each showing reads the fields as they are at that moment.
		if (id == TRACK_INFO_DIALOG) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title falls back to the track_has_no_title string.
			titleView.setText(trackTitle != null && trackTitle.length() > 0
					? trackTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackDetails);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
			// The scroll offset applies once the dialog is laid out.
			final int scrollY = trackInfoScrollY;
			trackInfoView.post(new Runnable() {
				@Override
				public void run() {
					trackInfoView.scrollTo(0, scrollY);
				}
			});
		} else if (id == PROGRESS_DIALOG) {
			// A null pendingTrackInfoItem here takes the error-toast path in fetchTrackInfo.
			fetchTrackInfo(pendingTrackInfoItem);
		}
	}

	/** Heading, line and text of one track-info section, hidden when the text is empty. */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Both null and "" hide the heading, the line and the text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Starts the fetch behind the progress dialog. Every path ends in its callback closing that
	 * dialog and showing the track info, or, with no item, in a toast.
	 */
	private void fetchTrackInfo(AudioItem item) {
		if (item == null) {
			// Posted rather than run directly, so dialog 3 is removed only after the current
			// showDialog has finished.
			handler.post(new Audio307379ErrorRunnable(this));
		} else if (item.type.isLiveStream()) {
			// A stream whose status page failed before is not asked again.
			if (!item.uri.equals(lastErrorMessage)) {
				MetadataTask task = new MetadataTask(new Audio307379DownloadCallback(this, item));
				// Stored before execute so that the progress dialog's cancel can reach it.
				trackInfoTask = task;
				task.execute(item.uri);
			} else {
				// Shows the item's title and description with no stream stats.
				handleDownload(this, item, ShoutcastInfo.empty());
			}
		} else if (item.isAsset()) {
			try {
				// openFd throws IOException if the asset cannot be opened this way, which leads to
				// the fallback below.
				AssetFileDescriptor descriptor = getAssets().openFd(item.uri);
				AssetInfoTask task = new AssetInfoTask(new Audio307379TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(descriptor);
			} catch (IOException e) {
				// Posted like the error path, so the dialog swap happens after the current
				// prepare. The item is shown without details.
				handler.post(new Audio307379UpdateRunnable(this, item));
			}
		} else {
			// Anything that is neither a live stream nor an asset is read from its uri by
			// UrlInfoTask.
			UrlInfoTask task = new UrlInfoTask(new Audio307379TrackInfoCallback(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}
}
