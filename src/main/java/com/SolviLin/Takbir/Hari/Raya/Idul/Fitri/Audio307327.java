/*
 * Ties one Playlist to AudioService and to Audio307327_PlaylistManager. onStart binds the service,
 * registers both receivers and, while no list is held, asks the manager to load the saved one.
 * playlistReceiver then takes the loaded or expanded list, or calls expandPlaylist when none could
 * be loaded, and onStop saves the list and unbinds. The player UI mirrors the service only while
 * isPlayingCurrentPlaylist holds. Track info goes through managed dialogs: a context-menu choice
 * stores pendingTrackInfoItem, preparing PROGRESS_DIALOG starts the fetch, and a callback fills
 * the trackInfo fields before TRACK_INFO_DIALOG is shown.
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
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen of the Audio307327 tracks. The list is loaded, expanded and saved through
 * Audio307327_PlaylistManager, played through AudioService from a tapped row and the music
 * controls, and a row's context menu shows the track's info through the nested track-info
 * callbacks.
 */
public class Audio307327 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Given to a newly built list in expandPlaylist, so an expanded list carries this screen's id.
	 */
	private static final String PLAYLIST_ID = "Audio307327/playlist_790267_647135_307327";
	/**
	 * One file name for load, expand and save, so all three read and write the same saved list.
	 */
	private static final String PLAYLIST_FILE = "Audio307327_playlist.json";
	/** A saved list up to one day old is used as it is; an older or missing one is expanded again. */
	private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Sent with both the bind intent and the play intent as EXTRA_PLAYER_TYPE.
	 */
	private static final int PLAYER_TYPE_MUSIC_PLAYER = 0;
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on
	 * them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Group of the track-info context item; onContextItemSelected passes items of any other group
	 * to super.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	// The track-info dialog's state, read and written by the nested track-info callbacks.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved with the instance state and applied after layout, so a restored dialog reopens where
	 * it was scrolled.
	 */
	int trackInfoScrollY;
	/**
	 * True from when the track-info dialog is shown until OK or cancel; onSaveInstanceState reads
	 * the live scroll only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * Saved as "GettingTrackInfo", so a progress dialog restored after recreation fetches this
	 * item again; null means nothing is waiting.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/** The stream whose status page last came back bad; it is not asked again. */
	volatile String lastBadHtml;

	/**
	 * Main-thread handler that posts dialog changes out of onPrepareDialog and out of the fetch
	 * callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the manager delivers a list, and kept across stop and start, so onStart loads
	 * only while it is still null.
	 */
	private Playlist playlist;
	private TrackListAdapter adapter;
	private AudioService audioService;
	/**
	 * The result of bindService; unbindService is called only when it is true.
	 */
	private boolean serviceBound;
	/**
	 * Inflated once in onCreateDialog and read afterwards by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service itself, so the screen calls it
			// directly rather than through intents.
			audioService = (AudioService) ((AudioBinder<?>) binder).serviceReference.get();
			// Synced first, so that the isPlayingCurrentPlaylist check in updatePlayerUi compares
			// against the shared list.
			syncServicePlaylist();
			updatePlayerUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that every check on audioService falls back to the blank player until the
			// next connection.
			audioService = null;
		}
	};

	/** Follows the service while it plays this screen's list; broadcasts about another list are dropped. */
	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This also covers the time before binding, while audioService is still null.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
				// An error replaces only the title line and leaves the rest of the player as it
				// was.
				trackTitleView.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			} else {
				updatePlayerUi();
				// Rows are redrawn after every state, position, track or text change from the
				// service.
				adapter.notifyDataSetChanged();
			}
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio307327_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No saved list, or one older than a day: build it again from the arrays.
				expandPlaylist();
			} else if (Audio307327_PlaylistManager.getCurrentPlaylist() != null) {
				// Loaded and expanded broadcasts both land here; if the manager holds no current
				// list the broadcast is ignored.
				playlist = Audio307327_PlaylistManager.getCurrentPlaylist();
				// Synced before the adapter sees the list, so the service and the rows share one
				// object.
				syncServicePlaylist();
				adapter.setPlaylist(playlist);
				updatePlayerUi();
			}
		}
	};

	/** Moves the seek bar and the time once a second while the service plays. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// updatePlayerUi reposts this runnable itself only while the service plays, so the
			// one-second loop stops on its own when playback stops.
			updatePlayerUi();
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio307327_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// NO_ID keeps the id given in music_controls on the inflated root instead of replacing it.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		// All four buttons go to onClick, which tells them apart by id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			findViewById(id).setOnClickListener(this);
		}
		// Shuffle and repeat are not offered on this screen.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser keeps the setProgress call in updatePlayerUi from seeking back to the
				// shown position; seeking also needs the service to be playing this list, which
				// guarantees audioService is not null.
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
		// Built with no list; playlistReceiver calls setPlaylist once the manager delivers one.
		adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio307327);
		recyclerView.setAdapter(adapter);

		// The keys match onSaveInstanceState. The managed dialogs come back after this and are
		// prepared from these fields; a restored progress dialog fetches its item again.
		if (savedInstanceState != null) {
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			// The six entries come in the order onSaveInstanceState writes them: title, artist,
			// album, year, Shoutcast text, description.
			String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
		}
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/** The controls sit on the toolbar's colour, so they take the toolbar theme's text colour. */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// The arguments are not used; the colour comes from the theme named by the toolbar_theme
		// attribute.
		int color = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this,
				ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme)));
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			((ImageView) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		trackTitleView.setTextColor(color);
		currentTimeView.setTextColor(color);
		totalTimeView.setTextColor(color);
	}

	/**
	 * Binds the service and listens to it and to the manager while started. A screen without a
	 * list asks the manager for the saved one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent bindIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
		bindIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE_MUSIC_PLAYER);
		// BIND_AUTO_CREATE creates the service when it is not running; the connection arrives
		// later, so the rest of onStart still sees audioService as null.
		serviceBound = bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// State, text, position, track and error broadcasts all go to audioServiceReceiver.
		registerReceiver(audioServiceReceiver, filter);
		filter = new IntentFilter(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio307327_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Loaded, not-loaded and expanded broadcasts all go to playlistReceiver.
		registerReceiver(playlistReceiver, filter);

		if (playlist == null) {
			loadPlaylist();
		}
		// Draws the blank player until the connection and the list arrive.
		updatePlayerUi();
	}

	/** Saves the list with its cursor, unless the manager is saving or expanding it already. */
	@Override
	protected void onStop() {
		// The list is saved first, while it is still current, and only then are the receivers and
		// the binding released.
		if (playlist != null && !Audio307327_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Matches the registrations in onStart one for one; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(playlistReceiver);
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		// unbindService does not call onServiceDisconnected, so the reference is cleared here.
		audioService = null;
		// Stops the one-second update loop while the screen is not visible.
		seekBar.removeCallbacks(progressUpdater);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			// A fetch still running when the screen is destroyed is cancelled along with it.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null item is saved as null, which is what onCreate restores when nothing was pending.
		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The live scroll is read only while the dialog shows; otherwise the last stored value
			// is kept.
			trackInfoScrollY = trackInfoView.getScrollY();
		}
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		// onCreate reads indices 0 to 5 back by position, so the order here and there must stay
		// the same.
		outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the shared Preferences item through the base class.
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The base class's Up handling tries these class names in order.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is passed, so this is always true and Up shows whenever the parent array is
		// not empty.
		return new AndromoActivity.ParentChecker().isReachable(this, "material");
	}

	//====================
	// Playlist
	//====================

	private void loadPlaylist() {
		// The manager answers with a loaded or a not-loaded broadcast, and playlistReceiver
		// handles both.
		Intent intent = new Intent(Audio307327_PlaylistManager.ACTION_LOAD, null, this,
				Audio307327_PlaylistManager.class);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);
		startService(intent);
	}

	/** The manager expands an empty list with this id from the four arrays, then saves it. */
	private void expandPlaylist() {
		// The empty list gets this screen's id, title and class name before the manager fills it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.title = getString(R.string.Audio307327_activity_title);
		builder.ownerClassName = getClass().getName();
		// Made current before the intent is sent, so the manager expands this object.
		Audio307327_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(Audio307327_PlaylistManager.ACTION_EXPAND, null, this,
				Audio307327_PlaylistManager.class);
		// Only resource ids are passed; the manager reads the arrays itself.
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio307327_track_files);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio307327_track_titles);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio307327_track_descriptions);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio307327_track_types);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Saved once expanded, so the next visit within a day loads it instead of expanding again.
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void savePlaylist() {
		// The manager saves whatever list is current, so this list is made current first.
		Audio307327_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(Audio307327_PlaylistManager.ACTION_SAVE, null, this,
				Audio307327_PlaylistManager.class);
		intent.putExtra(Audio307327_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		startService(intent);
	}

	/**
	 * When the service plays this list from another Playlist object (loaded by an earlier visit),
	 * this screen's object takes over its cursor and state and is handed to the service, so both
	 * share one list again.
	 */
	private void syncServicePlaylist() {
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null && servicePlaylist != null && servicePlaylist != playlist
				&& playlist.isSameAs(servicePlaylist)) {
			// The cursor is found from the current track's uri rather than copied as an index, so
			// it lands on the same track in this object.
			playlist.setCurrentIndex(playlist.indexOfUri(servicePlaylist.getUri(servicePlaylist.getCurrentIndex())));
			playlist.playerState = servicePlaylist.playerState;
			// From here on the service plays this screen's object.
			audioService.setPlaylist(playlist);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// A null service, a null list or another list gives false, so any caller can use
		// audioService after a true result.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	//====================
	// Playback
	//====================

	/** Hands this list to the service and plays position; -1 plays the current track, else the first. */
	private void playTrack(int position) {
		if (audioService != null && playlist != null) {
			// Handed over every time, so the service plays this object even if it held another
			// list.
			audioService.setPlaylist(playlist);
			// startPosition is reset before every play request.
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE_MUSIC_PLAYER);
			startService(intent);
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/** Play starts this list; pause, previous and next act only while the service plays it. */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			// With no list, -1 is passed, but playTrack then returns early anyway because the list
			// is null.
			playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
		} else if (isPlayingCurrentPlaylist()) {
			// Only pause, prev and next reach this point, so any id that is neither pause nor prev
			// means next.
			String action = id == R.id.pause ? audioService.getPauseAction()
					: id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	/** Shows the service's track, time and buttons while it plays this list; a blank player otherwise. */
	private void updatePlayerUi() {
		// Removed first, so at most one update is pending however often this runs.
		seekBar.removeCallbacks(progressUpdater);
		boolean current = isPlayingCurrentPlaylist();
		// Position and duration are read only once the service is prepared.
		boolean prepared = current && audioService.isPrepared();
		// Preparing counts as playing, so the pause button shows while a track loads.
		boolean playing = current && (audioService.isPlaying()
				|| audioService.getState() == AudioService.PlaybackState.Preparing);
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		trackTitleView.setText(current ? audioService.getNowPlayingText() : "");
		// Negative values are clamped, so a duration of -1 from the service becomes 0.
		int position = prepared ? Math.max(audioService.getCurrentPosition(), 0) : 0;
		int duration = prepared ? Math.max(audioService.getDuration(), 0) : 0;
		seekBar.setEnabled(prepared);
		// Max is set before progress because SeekBar clamps progress to the current max: with an
		// old max of 0, a position of 5000 would be cut to 0.
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		currentTimeView.setText(TimeFormatter.format(position));
		totalTimeView.setText(TimeFormatter.format(duration));
		// Only real playback reschedules the update; while the service is preparing, the next
		// service broadcast redraws the player instead.
		if (current && audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000L);
		}
	}

	//====================
	// Track info
	//====================

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = adapter.getItem(position);
		// If no item is found at that position, no entries are added and no track-info choice
		// appears.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id is the track's position, read back in onContextItemSelected.
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item is looked up again by position; if the list has changed since the menu opened
		// and gives null, the choice falls through to super.
		if (item.getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO && adapter.getItem(item.getItemId()) != null) {
			pendingTrackInfoItem = adapter.getItem(item.getItemId());
			// Showing the progress dialog runs onPrepareDialog, which starts the fetch.
			showDialog(PROGRESS_DIALOG);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** The fetch has ended. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/** The dialog opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** No item waits for its info any more. */
	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Shows a stream's info: its title with the song title, and the status lines. Null (a failed
	 * fetch) and ShoutcastInfo.empty() (a stream that failed before) show the title and description
	 * only. The dialogs change in a posted runnable, because this can run inside onPrepareDialog of
	 * the progress dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// These are cleared at once on the calling thread; only the dialog work waits for the
		// post.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// ShoutcastInfo.empty() is compared by reference, so only that object is treated
				// as a stream that failed before.
				if (info != null && info != ShoutcastInfo.empty()) {
					if (info.getSongTitle().length() > 0) {
						// The song title follows the track title after a blank line, so "Radio"
						// and "Song" show as Radio, an empty line, then Song.
						trackInfoTitle = item.title + "\n\n" + info.getSongTitle();
					}
					// A non-zero status reads as online and zero as offline; the listener counts,
					// peak, maximum and bitrate follow, one per line.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + "\n"
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ "\n" + getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Streams carry no tags here, so artist, album and year are always blank on this
				// path.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TRACK_INFO_DIALOG) {
			// Inflated with no parent; the dialog is built once and reused by showDialog until
			// removeDialog drops it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so onSaveInstanceState stops
							// reading the scroll.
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
		} else if (id == PROGRESS_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Indeterminate, since a fetch reports no progress.
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and forgets the item, so a restore does not fetch again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}
					pendingTrackInfoItem = null;
					// Removed rather than dismissed, so the dialog is rebuilt on the next request
					// and is not restored after recreation.
					removeDialog(PROGRESS_DIALOG);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The progress dialog starts the fetch for the pending item: a live stream's status page (unless
	 * it came back bad before), an asset's tags, or a URL's tags. The track-info dialog shows the
	 * fields, each section only when it has text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == PROGRESS_DIALOG) {
			// Read once into a final local, so every branch below and the callbacks use the same
			// item.
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				// With no pending item the error runnable is posted, so that removeDialog runs
				// after this preparation has finished.
				handler.post(new ErrorRunnable(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose status page already came back bad is not fetched again and shows
				// only its title and description.
				if (item.uri.equals(lastBadHtml)) {
					showTrackInfo(item, ShoutcastInfo.empty());
				} else {
					MetadataTask task = new MetadataTask(new DownloadCallback(this, item));
					// Stored so that cancelling the progress dialog or destroying the screen can
					// stop it.
					trackInfoTask = task;
					task.execute(item.uri);
				}
			} else if (item.isAsset()) {
				try {
					// Assets sit under the list's folder when it has one: folder "audio" and uri
					// "a.mp3" open "audio/a.mp3", while a null or empty folder opens "a.mp3".
					String folder = playlist != null ? playlist.folder : null;
					AssetFileDescriptor afd = getAssets().openFd(
							folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
					AssetInfoTask task = new AssetInfoTask(new TrackTagsCallback(this, item));
					trackInfoTask = task;
					task.execute(afd);
				} catch (IOException e) {
					// An asset that cannot be opened still gets a dialog, with its title and
					// description only.
					handler.post(new UpdateRunnable(this, item));
				}
			} else {
				// An item that is neither live nor an asset has its tags read from its uri.
				UrlInfoTask task = new UrlInfoTask(new TrackTagsCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		} else if (id == TRACK_INFO_DIALOG) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
			// Each section hides its heading, line and text together when its text is empty.
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription);
			// Scrolled after layout, back to where a restored dialog was.
			trackInfoView.post(new Runnable() {
				@Override
				public void run() {
					trackInfoView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and empty text both hide the section.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Callback for a metadata download about one audio item.
	 */
	static final class DownloadCallback implements MetadataTask.DownloadCallback {
		/** The owning activity. */
		final Audio307327 activity;
		/** The audio item whose track info is requested. */
		final AudioItem audioItem;

		DownloadCallback(final Audio307327 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onDownloadComplete(ShoutcastInfo info) {
			// showTrackInfo posts the dialog change, so this is safe to reach while the progress
			// dialog is being prepared.
			activity.showTrackInfo(audioItem, info);
		}

		@Override
		public final void onDownloadError(String url, int errorCode) {
			// Only ERROR_PARSE and ERROR_BAD_RESPONSE keep the stream's url in lastBadHtml. Any
			// other value is ignored.
			switch (errorCode) {
			case MetadataTask.ERROR_PARSE:
			case MetadataTask.ERROR_BAD_RESPONSE:
				activity.lastBadHtml = url;
				break;
			default:
				break;
			}			
		}
	}

	/**
	 * Both the asset task and the URL task use this callback, so tags from either source fill the
	 * dialog the same way.
	 */
	static final class TrackTagsCallback implements TrackInfoCallback {
		/** The owning activity. */
		final Audio307327 activity;
		/** The audio item whose track info is shown. */
		final AudioItem audioItem;

		TrackTagsCallback(final Audio307327 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Called when track info arrives. It replaces the progress dialog with the track-info dialog.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {

			// Remove progress indicator.
			activity.removeDialog(PROGRESS_DIALOG);

			// The fetch has ended.
			activity.clearTrackInfoTask();

			// Set this object's global track-info fields.
			activity.trackInfoTitle = audioItem.title;
			// With null info, artist, album and year are blanked rather than left from an earlier
			// item.
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Shoutcast info never applies here, so it is always cleared.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;

			// The dialog opens at its top.
			activity.resetTrackInfoScroll();

			// Show information.
			activity.showingTrackInfo = true;
			// The pending item is cleared after the fields are set and before the dialog is shown.
			activity.clearPendingTrackInfoItem();
			// Shown last, because onPrepareDialog fills the view from the fields set above.
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the dialog still appears with the item's title and
	 * description.
	 */
	static final class UpdateRunnable implements Runnable {
		/** The owning activity. */
		final Audio307327 activity;
		/** The audio item whose track info is shown. */
		final AudioItem audioItem;

		UpdateRunnable(final Audio307327 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Shows the track-info dialog with only the item's own title and description; all other fields
		 * are blanked.
		 */
		@Override
		public final void run()
		{

			// Remove progress indicator.
			activity.removeDialog(PROGRESS_DIALOG);

			// The fetch has ended.
			activity.clearTrackInfoTask();
			// Unlike TrackTagsCallback, this clears the pending item before the fields are set.
			activity.clearPendingTrackInfoItem();

			// Set this object's global track-info fields.
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.description;

			// The dialog opens at its top.
			activity.resetTrackInfoScroll();

			// Show information.
			activity.showingTrackInfo = true;
			// Shown after the fields are set, since onPrepareDialog reads them.
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item.
	 */
	static final class ErrorRunnable implements Runnable {
		/** The owning activity. */
		final Audio307327 activity;

		ErrorRunnable(final Audio307327 activity) {
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Dismisses the same progress dialog the other paths remove, then reports the failure.
			activity.removeDialog(PROGRESS_DIALOG);
			// A long toast, and no track-info dialog follows it.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
