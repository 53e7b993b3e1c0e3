/*
 * Runs playlist load, expand and save jobs that arrive as intents, handling them one at a time on
 * the IntentService worker thread and reporting each outcome by broadcast. Results go into a
 * static current playlist shared with callers through getCurrentPlaylist and setCurrentPlaylist.
 * Expand and save both read that playlist, so a load or a set must come before them. Each job
 * writes its status to SharedPreferences under STATUS, so other components can poll it through
 * getStatus and the is helpers. A cancel intent is caught in onStartCommand, before it is queued,
 * so it can flag the job already running.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, saving, and expanding of playlists in the background.
 */
public class Audio307359_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives this service instance, which the IntentService stops once its queue is
	 * empty; a loaded playlist stays available to later expand and save intents in the same
	 * process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, and onDestroy checks it to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store of the latest load or save so the main thread, in onStartCommand and
	 * onDestroy, can mark it cancelled while the worker thread uses it; hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Holds the builder of the latest expand so a cancel from the main thread can reach it while
	 * the worker thread builds.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	// Set when a cancel request arrives through onStartCommand.
	private volatile boolean cancelled;
	
	public Audio307359_PlaylistManager() {
		super("Audio307359_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// The playlist will only be loaded if it's not older than maxAge.  If maxAge
	// is zero, then any age is accepted.
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. The
		// status says which, except that a cancel leaves it as the caller set it.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent loading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a saved timestamp 90000000 ms ago, age is
					// 90000000, above maxAge, so the status is STALE and null is returned; a
					// negative age, meaning a timestamp in the future, is also treated as stale.
					long age = currentTime - loader.timestamp;
					if (maxAge > 0 &&
							(age < 0 ||
							age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when no service instance
	 * exists; UNKNOWN when the key is absent. The stored text goes back through valueOf, so it
	 * must be an enum constant name as setStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p = contextWrapper.getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager", 0);
		if (p != null &&
				p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing loader lets a cancel reach the save store; onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistStore(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after a broadcast that follows this
	 * call sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences p = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager", 0);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			playlistErrorIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(playlistErrorIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Don't interrupt the save operation.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, unlike the store above.
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is checked, so pollers see the service as
				// busy from the start.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, one day; a sender passing 0 turns
				// the age check off.
				long maxPlaylistAge = intent.getLongExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// This is where the work of loading the playlist gets done.
					Playlist p = loadPlaylist(filename, maxPlaylistAge);
					
					// A store cancelled from onStartCommand makes loadPlaylist return null without
					// setting a status, so this branch supplies CANCELLED_LOADING; a builder
					// cancelled earlier also leads here.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					} else {
						if (p != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = p;
							playlistLoadedIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				// Working from a local copy means a concurrent setCurrentPlaylist does not change
				// which playlist is expanded part way through.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistID = null;
				if (unexpandedPlaylist != null) {
					playlistID = unexpandedPlaylist.id;
					// The four ids name string-array resources, passed to addTracks in the order
					// filenames, titles, descriptions, types.
					int filesResId = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID", 0);               // R.array as int
					int titlesResId = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID", 0);             // R.array as int
					int descriptionsResId = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); // R.array as int
					int typesResId = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);         // R.array as int
					boolean autoSave = false;
					String autoSaveFilename = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME");
					
					// Only an empty FILENAME extra turns auto-save off here; a missing extra gives
					// null, passes this test, and savePlaylist then reports ERROR_SAVING if
					// auto-save is set.
					if (!"".equals(autoSaveFilename)) {
						autoSave = intent.getBooleanExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the build and returns at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the id and title, then copies source,
							// shuffle, repeat and owner class so the expanded playlist keeps them.
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							String[] filenames = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							if (expander != null) {
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(typesResId);
								
								expander.source = unexpandedPlaylist.source;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expander.ownerClassName = unexpandedPlaylist.ownerClassName;
								
								p = expander
										.addTracks(filenames,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					
					// A cancel from onStartCommand can reach the builder during addTracks or
					// build, so this is checked before p is used.
					if (expander != null &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						// Did not get an expanded playlist.
						if (p == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						} else {
							// Expanded successfully.
							setStatus(PlaylistStatus.EXPANDED);
							
							if (p != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								expandedIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID", p.id);
								sendBroadcast(expandedIntent);
							}
							
							// The save runs on the same thread after the expanded broadcast, so
							// the status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (autoSave) {
								savePlaylist(p, autoSaveFilename);
							}
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME");
				
				savePlaylist(p, filename);
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the job in
		// progress. The intent still goes to super and reaches onHandleIntent, which ignores it,
		// and stopSelf asks the service to stop, which leads to onDestroy.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307359.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
