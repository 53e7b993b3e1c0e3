package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves
 * the current {@link Playlist} in the background and reports the
 * results by broadcast. This class also includes methods that can
 * be called by a component to get the loading/saving/expanding
 * status of the current playlist, as well as the current
 * playlist itself.
 * @see {@link IntentService}
 */
public class Audio307324_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread. Each load and each save replaces this store.
	 */
	private volatile Playlist.PlaylistStore loader;

	/**
	 * Volatile for the same reason as loader. It is created only by EXPAND and cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/** The {@link PlaylistStatus status} of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set to true to force quitting as soon as possible. */
	private volatile boolean cancelled;

	/** The {@link Playlist} currently being managed. */
	private static Playlist currentPlaylist;

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio307324_PlaylistManager() {
		super("Audio307324_PlaylistManager");
	}

	/**
	 * Returns the last-loaded/saved/expanded
	 * {@link Playlist}, or null if none has been set yet.
	 * @return a {@link Playlist} object or null.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance in the process and is not persisted. EXPAND
		// and SAVE both work on whatever is held here.
		return currentPlaylist;
	}

	/**
	 * Sets the {@link Playlist} currently being managed.
	 * @param playlist - the new current playlist, or null.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the {@link Playlist} stored at the given
	 * file path.
	 * @param filename - a path to the playlist file.
	 * @param maxAgeMilliSecs - the maximum age of the playlist
	 * 	file in milliseconds. If the file's last-modified
	 * 	timestamp is no longer than this long ago, then it can
	 * 	be used. Otherwise, this method returns null
	 * 	with {@link PlaylistStatus#STALE}. Specifying zero or
	 * 	less for this value will always load the file
	 * 	if it exists and is readable, however old it is.
	 * @return the playlist loaded from the file specified,
	 *	or null on error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the "status" of this service, as stored in the
	 * application's preferences.
	 * @param context - a {@link ContextWrapper} object for
	 * 	accessing the application's preferences.
	 * @return a value from {@link PlaylistStatus}. The default
	 * 	value is {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		// Reads the status from preferences so other components can query it without binding. The
		// preferences name must match the one in setStatus().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
			"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				));
			}
		}

		return status;
	}

	/**
	 * Check if the service is currently
	 * {@link PlaylistStatus#EXPANDING expanding} the
	 * current {@link Playlist}.
	 * @param context - a {@link ContextWrapper} object for
	 * 	accessing the application's preferences.
	 * @return whether the "status" of this service is
	 * 	{@link PlaylistStatus#EXPANDING}.
	 * @see {@link #getStatus(ContextWrapper)}
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Only an EXPANDING status counts here.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the service is currently
	 * {@link PlaylistStatus#LOADING loading} or
	 * {@link PlaylistStatus#EXPANDING expanding} the
	 * current {@link Playlist}.
	 * @param context - a {@link ContextWrapper} object
	 * @return whether the "status" of this service reflects
	 * 	a {@link PlaylistStatus#LOADING load} or
	 * 	{@link PlaylistStatus#EXPANDING expand} operation in
	 * 	progress.
	 * @see {@link #getStatus(ContextWrapper)}
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well as saving.
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the service is currently
	 * {@link PlaylistStatus#SAVING saving} or
	 * {@link PlaylistStatus#EXPANDING expanding} the
	 * current {@link Playlist}.
	 * @param context - a {@link ContextWrapper} object
	 * @return whether the "status" of this service reflects
	 * 	a {@link PlaylistStatus#SAVING save} or
	 * 	{@link PlaylistStatus#EXPANDING expand} operation in
	 * 	progress.
	 * @see {@link #getStatus(ContextWrapper)}
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Saving is left to finish; loading and expansion
		// are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even while saving.
		if (expander != null && (
			expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.LOAD".equals(action)) {

				// Set before any work, so isLoading() is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME");
				// Default maximum file age: one day.
				long maxFileAgeMilliSecs = intent.getLongExtra(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
				// A null or empty filename fails at once with ERROR_LOADING. The error broadcast
				// then carries no FILENAME extra.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxFileAgeMilliSecs);
					// A CANCEL sets cancelled and marks the loader CANCELLED from the main thread.
					// Checking here keeps a cancelled load from reporting success.
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist()
							// already see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
								filename
							);
							sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS",
								status.name()
							);
							broadcast.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
								filename
							);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on a snapshot of the static playlist, so one must already be loaded
				// or set. If there is none, this reports ERROR_EXPANDING with no extras.
				Playlist shallow = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypeResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (shallow != null) {

					playlistId = shallow.id;
					filesResId = intent.getIntExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					titlesResId = intent.getIntExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					descriptionsResId = intent.getIntExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					trackTypeResId = intent.getIntExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					filename = intent.getStringExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME");
					// Only an empty string blocks the save here. A null filename still reaches
					// savePlaylist(), which reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(
						"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false));

					// The flag is only ever set to true, so after a CANCEL this instance builds
					// nothing more.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shallow.id);
						return;

					} else if (shallow != null) {

						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(
								shallow.id, shallow.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
								// The built playlist keeps the shallow playlist's metadata; only
								// the tracks come from the resource arrays.
								expander.source = shallow.source;
								expander.shuffleMode = shallow.shuffleMode;
								expander.repeatMode = shallow.repeatMode;
								expander.ownerClassName = shallow.ownerClassName;
								expanded = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}

					}

					// Cancellation is checked before success. A build cancelled midway therefore
					// reports CANCELLED_EXPANDING even if something was returned.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expanded != null) {

						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so the save
							// writes the expanded playlist.
							currentPlaylist = expanded;
							broadcast.putExtra(
								"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID",
								expanded.id
							);
							sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast. savePlaylist() then overwrites
						// the status with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);

				}

			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.SAVE".equals(action)) {

				// Set first so onDestroy() leaves the store alone while the save runs.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
					.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			}
			// CANCEL is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand() runs on the main thread at once.
			// Intents given to onHandleIntent() wait behind the one being handled.
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which leads to onDestroy().
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent() has no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a {@link Playlist} object to storage and broadcast
	 * the result.
	 * @param playlist - an instance of {@link Playlist}; null
	 * 	results in {@link PlaylistStatus#ERROR_SAVING}.
	 * @param filename - the file to save to; null or empty
	 * 	results in {@link PlaylistStatus#ERROR_SAVING}.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		if (playlist == null || filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The store now wraps the playlist being saved. It replaces any store left by an
			// earlier load.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
					"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
					filename
				);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status of this service, both in memory
	 * (using a private field) and in a
	 * {@link SharedPreferences} file named after this
	 * service.
	 * @param newStatus - an instance of {@link PlaylistStatus}.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is what onDestroy() and the broadcasts read. The preferences copy is for other
		// components.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
			"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus() reflects the new value once this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Utility method for broadcasting a standardized
	 * error message for this service, where the current
	 * {@link PlaylistStatus} value can be found in the
	 * intent's STATUS extra.
	 * @param filename - the file involved, or null.
	 * @param playlistId - the playlist involved, or null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
 			"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at call time, so callers must call setStatus() before this.
		intent.putExtra(
 			"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS",
 			status.name()
		);
		// Null extras are left out rather than stored as null.
		if (filename != null) intent.putExtra(
			"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra(
			"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

}
