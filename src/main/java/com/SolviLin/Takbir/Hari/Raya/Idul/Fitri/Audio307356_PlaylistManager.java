/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result is kept in a static playlist shared across the process and reported to other
 * components through broadcast intents. Every step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static readStatus helpers can poll progress without
 * binding to the service. A CANCEL intent is caught in onStartCommand on the main thread, which
 * sets a flag and cancels the current store or builder. The worker checks those flags before it
 * broadcasts a result.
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
 * An {@link IntentService} subclass for managing playlists (loading,
 * expanding and saving).
 */
public class Audio307356_PlaylistManager extends IntentService {

	/**
	 * Set only when a load or expand succeeds, and read by expand and save. Because it is static,
	 * it outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Name of the preferences file that holds the last status under PREF_STATUS. setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Actions
	private static final String ACTION_LOAD = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.action.CANCEL";

	// Broadcast actions
	private static final String ACTION_PLAYLIST_EXPANDED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Each broadcast is sent with CATEGORY_DEFAULT, and every one except ERROR carries a filename
	 * or playlist id.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Extras
	private static final String EXTRA_FILENAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * LOAD uses one day (86,400,000 ms) when this extra is absent. Zero or a negative value turns
	 * off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The running builder and store are kept in fields so that a CANCEL, handled on the main
	 * thread, can reach them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore fileStore;

	/**
	 * Set by CANCEL and not reset anywhere in this class, so later LOAD or EXPAND intents handled
	 * by the same instance count as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio307356_PlaylistManager() {
		super("Audio307356_PlaylistManager");
	}
	
	/**
	 * Called when the service is created.
	 */
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * Called when the service is stopping
     */
    @Override
    public void onDestroy() {
    	
    	// Cancel any running operations
    	if(status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
    		// A save in progress is left to finish, because the status check excludes SAVING.
    		fileStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
    
	/**
	 * Handle an intent.
	 * 
	 * Handles the specified action on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
        String filename;
		
		// Check if there is an intent
		if (intent != null) {
			
			// Get the action
			action = intent.getAction();

	        // LOAD
			if (ACTION_LOAD.equals(action)) {
				// Status is persisted before the filename is checked, so pollers see LOADING at
				// once.
				setStatus(PlaylistStatus.LOADING);

		        // Get filename
		        filename = intent.getStringExtra(EXTRA_FILENAME);
		        
		        // Get the maximum age the playlist file can be before we give up trying to load it
		        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // Default to one day
		        
		        // Validate the required parameter(s)
		        if(!(filename == null) && !"".equals(filename)) {
		        	
		        	// Load the playlist
		        	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			        // Broadcast a message according to what was loaded
					// Don't broadcast if there was an attempt to cancel
	        		if(!cancelled && (fileStore == null || !fileStore.isCancelled())
	        				&& (expander == null || !expander.isCancelled())) {
	        			// Validate the playlist
	        			if(playlist != null) {
	        				
	    					// Reached only when no cancel flag is set, so a load that a CANCEL
	    					// interrupted is never reported as loaded.
	    					Intent bcast = new Intent();
	    					bcast.setAction(ACTION_PLAYLIST_LOADED);
	    					bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is assigned before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
	    					bcast.putExtra(EXTRA_FILENAME, filename);
	    					sendBroadcast(bcast);
	        			}
	        			else {
	        				// Broadcast an appropriate status message
	    					Intent bcast = new Intent();
	    					bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    					bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					// This is the status loadPlaylist left: STALE, NOT_FOUND,
	    					// ERROR_LOADING, or still LOADING if the store was cancelled.
	    					bcast.putExtra(EXTRA_STATUS, status.name());
	    					bcast.putExtra(EXTRA_FILENAME, filename);
	    					sendBroadcast(bcast);
	        			}
	        		}
	        		else {
	        			// A cancelled load sends ERROR with status CANCELLED_LOADING, and any
	        			// playlist that was loaded is discarded.
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
		        }
		        else {
		        	// Reached when the filename is null or empty.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
			}
			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taking a local copy keeps this expand working on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist current = currentPlaylist;
				if(current != null) {
					String id = current.id;
			        // Callers must supply all four resource ids. A missing extra yields 0, and 0
			        // is not a valid id for getStringArray.
			        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        filename = intent.getStringExtra(EXTRA_FILENAME);
			        
			        boolean saveAfterExpanding = false;
			        // A null filename passes this test, because "".equals(null) is false.
			        // savePlaylist then rejects it and reports ERROR_SAVING.
			        if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
			        	saveAfterExpanding = true;
			        }
			        
			        Playlist playlist = null;
			        // When a CANCEL arrived before expanding starts, the service reports
			        // CANCELLED_EXPANDING and does no resource work.
			        if(cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, current.id);
			        	return;
			        }
			        else if(current != null) {
			        	
			            Resources resources = getResources();
						
						if(resources != null) {
							// The builder is stored in the field before the arrays are read, so a
							// CANCEL during the build can reach it.
							expander = new Playlist.PlaylistBuilder(current.id, current.title);

							if(expander != null) {
								
								// Get the data
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						        	
								// Copy the playlist details and expand the playlist
								Playlist.PlaylistBuilder playlistExpander = expander;
								// The id and title go through the constructor, and these four
								// copied fields carry over the rest of the playlist's settings.
								playlistExpander.source = current.source;
								playlistExpander.shuffleMode = current.shuffleMode;
								playlistExpander.repeatMode = current.repeatMode;
								playlistExpander.ownerClassName = current.ownerClassName;
								playlist = playlistExpander
								.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
								.build();
								
							}
					    }
			        }
				
	      		  	// Cancellation is checked first, so a build that finished after cancel() is
	      		  	// still discarded and reported as CANCELLED_EXPANDING.
	      		  	if(expander != null && expander.isCancelled()) {
	    		  		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		  		broadcastError(null, id);
	    		  	}
	    		  	else if(playlist != null) {

    		  			setStatus(PlaylistStatus.EXPANDED);
    		  			
    		  			// Broadcast a message according to what happened above
    					Intent bcast = new Intent();
    					bcast.setAction(ACTION_PLAYLIST_EXPANDED);
    					bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(bcast);
	        			
    	        		// Save after expanding
    	        		if(saveAfterExpanding) {
    	        			// The save runs in this same worker call, after the EXPANDED
    	        			// broadcast, and moves the status to SAVED or ERROR_SAVING.
    	        			savePlaylist(playlist, filename);
    	        		}
    		  		}
    		  		else {	
	        			// Reached when the build gave no playlist without being cancelled, for
	        			// example when getResources returned null.
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, id);
    		  		}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

		        // Get filename
		        filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// savePlaylist itself rejects a null current playlist or a missing filename,
	        	// reporting ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
			}
			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh enough. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        
        // Load the playlist
        Playlist playlist = null;
    	// A fresh store replaces the field on each load, so CANCEL and onDestroy act on this load.
    	fileStore = new Playlist.PlaylistStore();
    	if(fileStore != null) {
    		try {
    			// The time is captured before loading, so time spent reading the file does not add
    			// to the age.
    			long now = System.currentTimeMillis();
    			fileStore.load(this, filename);
    			// Make sure load hasn't been cancelled
            	if(!(fileStore.isCancelled() || fileStore.hasFailed())) {
            		
    		        // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms
    		        // before now, the age exceeds the limit and the status is STALE.
    		        long age = now - fileStore.timestamp;
    		        
            		// A negative age, from a timestamp later than now, also counts as stale unless
            		// the limit is zero or below, which accepts any age.
            		if(maxAgeMilliSecs <= 0 || !(age < 0 || age > maxAgeMilliSecs)) {
						playlist = fileStore.getPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
            		}
            		else {
				        setStatus(PlaylistStatus.STALE);
            		}
    			}
    			else if(fileStore.hasFailed()) {
    				// A cancelled store that has not failed falls past both branches and leaves
    				// the status at LOADING.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			} catch (FileNotFoundException e) {
		        // This catch must come before the IOException one, because FileNotFoundException
		        // is a subclass of IOException.
		        setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
		
		return playlist;
	}

    /**
     * The status is read from preferences, so any component can query it even while no service
     * instance exists. It returns UNKNOWN when no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null && settings.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not an enum constant
			// name.
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} 

		return status;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(!(playlist == null || filename == null ||  "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces the field, and status is SAVING here, so onDestroy will not
			// cancel this save.
			fileStore = new Playlist.PlaylistStore(playlist);
			if(fileStore != null) {
				try {
					fileStore.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
					
					// Broadcast a message
					Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcast);
        			// Returning here skips the error path, so every other route through this
        			// method ends in ERROR_SAVING.
        			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status is persisted before any broadcast that follows on
	 * the worker thread.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String id) {
		Intent bcast = new Intent();
		bcast.setAction(ACTION_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if(id != null) bcast.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(bcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving also return true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * onStartCommand runs on the main thread before an intent is queued, so a CANCEL takes effect
	 * while a long job holds the worker. The CANCEL intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			
			// Get action
			String action = intent.getAction();
			
			// CANCEL
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileStore != null) fileStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if(expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the checks that cancel
				// the store and the builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
