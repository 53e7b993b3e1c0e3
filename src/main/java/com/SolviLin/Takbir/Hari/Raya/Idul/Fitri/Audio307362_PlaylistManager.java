package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel is
 * handled on the main thread in onStartCommand, so the fields that both threads touch are
 * volatile. The status is also written to shared preferences, so other components can read it
 * through the static helpers.
 */
public class Audio307362_PlaylistManager extends IntentService {
	
	//  CONSTANTS
	
	/**	Loads the playlist from a given file, through <code>{@link #loadPlaylistFile(String, long)}</code>. */
	private static final String ACTION_LOAD = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.LOAD";
	
	/**	Expands the current playlist, through <code>{@link com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Playlist.PlaylistBuilder#addTracks(String[], String[], String[], String[])}</code>. */
	private static final String ACTION_EXPAND = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.EXPAND";
	
	/**	Saves the current playlist, through <code>{@link #savePlaylist(Playlist, String)}</code>. */
	private static final String ACTION_SAVE = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.SAVE";
	
	/**	Cancels the running operation, either <code>{@link #ACTION_LOAD}</code>, <code>{@link #ACTION_EXPAND}</code>
	 *  or <code>{@link #ACTION_SAVE}</code>. */
	private static final String ACTION_CANCEL = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.CANCEL";
	
	private static final String PREFS_NAME_PLAYLISTMAN = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager";
	
	/**	Preference key under which the current status is stored. */
	private static final String PREF_KEY_STATUS = 
		"STATUS";
	
	/**	Specifies the name of the file from which the playlist is loaded (with <code>{@link #ACTION_LOAD}</code>) 
	 *  or to which it is saved; also reported back in the broadcasts. */
	private static final String PREF_EXTRA_FILENAME = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME";
	
	/**	Specifies the id of the playlist, returned as part of the expand and error broadcasts. */
	private static final String PREF_EXTRA_PLAYLIST_ID = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID";
	
	/**	Specifies the maximum age for a playlist file, or <code>0</code> or less for unlimited, in <code>{@link #ACTION_LOAD}</code>. */
	private static final String PREF_EXTRA_MAXAGE_MILLISECS = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Specifies the status of the manager, as a <code>{@link PlaylistStatus}</code> name. */
	private static final String PREF_EXTRA_STATUS = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";
	
	/**	Specifies whether the playlist expanded with <code>{@link #ACTION_EXPAND}</code> is saved 
	 *  to the given file afterwards. */
	private static final String PREF_EXTRA_SAVE_AFTER_EXPANDING = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREF_EXTRA_FILES_RES_ID = (
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri" + ".PlaylistManager.extra.FILES_RES_ID" );
	
	private static final String PREF_EXTRA_TITLES_RES_ID = (
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri" + ".PlaylistManager.extra.TITLES_RES_ID" );
	
	private static final String PREF_EXTRA_DESCRIPTIONS_RES_ID = (
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID" );
	
	private static final String PREF_EXTRA_TRACK_TYPES_RES_ID = (
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID" );
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLISTMANAGER_ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 24 h × 3600 s × 1000 = 86400000 ms. This is used when the load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (
		86400000L //	24h.
	);
	
	
	//  VARIABLES
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so a playlist loaded by one intent is still there for a later expand or save intent
	 * and for getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistStore store;
	
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * store leaves the status at LOADING.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		long now;
		long age;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				now = System.currentTimeMillis();
				store.load(this, fileName);
				if (!store.isCancelled()
					&& !store.hasFailed()
				) {
					age = now - store.timestamp;
					// With maxAgeMillis of 0 or less, any age is accepted, including a timestamp
					// in the future. For example, with 86400000 and a file modified 90000000 ms
					// ago, the status is STALE and nothing is read.
					if ((maxAgeMillis > 0)
						&& ((age < 0)						// future file
							|| (age > maxAgeMillis)				// too old a file 
						)
					) {
						setStatus(
							PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(
							PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(
						PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(
					PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(
					PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PLAYLISTMAN, 0);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early and never reaches that path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null)
			&& (fileName != null)
			&& !"".equals(fileName)
		) {
			setStatus(
				PlaylistStatus.SAVING);
			
			store = new Playlist.PlaylistStore(playlist);
			if (store == null)
				return;
			try	{
			store.save(this, fileName);
			setStatus(
				PlaylistStatus.SAVED);
			//  Supplies feedback to the appropriate UI element or Activity
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PREF_EXTRA_FILENAME, fileName);
			sendBroadcast(broadcastIntent);
			return;
			} catch (IOException e)	{
				e.printStackTrace();
			}
		}
		//  Invalid arguments (e.g. no current playlist) or the save failed
		setStatus(
			PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PLAYLISTMAN, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from this.status, so call this after setStatus.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLISTMANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PREF_EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(PREF_EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(PREF_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
							|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
								|| status == PlaylistStatus.EXPANDING;
	}
	
	
	//	SERVICE LIFECYCLE
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store is left alone, so a save already under way is not
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING)
			&& (store != null)
			&& (store.isLoading()
				|| store.isSaving()
			)
		) {
			store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if ((builder != null)
			&& (builder.isRunning()
				|| builder.isPending()
			)
		) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		String fileName;
		long maxAgeMillis;
		
		if (intent != null) {
			String action = intent.getAction();
			//  Loads the playlist specified by the filename
			if (ACTION_LOAD.equals(action)) {
				setStatus(
					PlaylistStatus.LOADING);
				//  Gets allowable maximum age
				fileName = intent.getStringExtra(PREF_EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(PREF_EXTRA_MAXAGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName != null)
					&& !"".equals(fileName)
				) {
					//  Loads the playlist file
					Playlist playlist = loadPlaylistFile(fileName, maxAgeMillis);
					//	Checks whether the load was canceled
					if (cancelled
						|| (store != null && store.isCancelled())
						|| (builder != null && builder.isCancelled())
					) {
						setStatus(
							PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null)	{
							Intent broadcastIntent	=	new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//  For <code>{@link #ACTION_EXPAND}</code>, activates 
							//  the just loaded playlist as the static variable, to 
							//  expand
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PREF_EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					//  Reports that no playlist was loaded, with the status
					else {
						Intent broadcastIntent	=	new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(PREF_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
							PREF_EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(
						PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			//  Expands the current playlist (unless cancelled) using the 
			//  four string arrays given by their resource ids
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(
					PlaylistStatus.EXPANDING);
				//  Gets the playlist to expand from the static variable
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// The id is captured here for the cancel and error broadcasts below.
					String playlistId = playlistToExpand.id;
					//  Gets the resource ids of the four string arrays
					int filesResId = intent.getIntExtra(PREF_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PREF_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PREF_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PREF_EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(PREF_EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra(PREF_EXTRA_SAVE_AFTER_EXPANDING, 
							false);
					Playlist expandedPlaylist = null;
					if (cancelled)	{
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					//  Creates a builder from the playlist to expand, copies its 
					//  details, reads the string arrays from the resources and 
					//  builds the expanded playlist
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(
								playlistToExpand.id,
								playlistToExpand.title );
							if (builder != null)	{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] gdms = resources.getStringArray(trackTypesResId);
								// The builder constructor takes only the id and title, so the other
								// details are copied over by hand.
								builder.source = playlistToExpand.source;
								builder.shuffleMode = playlistToExpand.shuffleMode;
								builder.repeatMode = playlistToExpand.repeatMode;
								builder.ownerClassName = playlistToExpand.ownerClassName;
								
								expandedPlaylist = builder
									.addTracks(files, titles, descriptions, gdms)
									.build();
							}
						}
					}
					//	Checks whether the expansion was cancelled
					if ((builder != null)
						&& builder.isCancelled()
					) {
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					//  If successful, puts out a success broadcast message
					else if (expandedPlaylist != null) {
						setStatus(
							PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//  Makes the expanded playlist the current one
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PREF_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					} else {
						//  The expanded playlist could not be built
						setStatus(
							PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					//  No current playlist to expand
					setStatus(
						PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else {
				//  Saves the current playlist to the filename specified
				if (ACTION_SAVE.equals(action)) {
					setStatus(
						PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(PREF_EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);
				}
			}
		}
	}
	
	/**
	 * This runs on the main thread even while onHandleIntent is busy, so cancelling takes effect
	 * at once instead of waiting in the queue. The cancel intent still goes to super and is
	 * queued, but onHandleIntent matches no branch for it and does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		//  Cancelling is handled here, before the intent is queued
		if ((intent != null)
			&& ACTION_CANCEL.equals(action)
		) {
			cancelled = true;
			if (store != null)
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			if (builder != null)
				builder.cancel();	
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The string names the worker thread. The in-memory status stays UNKNOWN until the first
	 * setStatus.
	 */
	public Audio307362_PlaylistManager() {
		super("Audio307362_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
}
