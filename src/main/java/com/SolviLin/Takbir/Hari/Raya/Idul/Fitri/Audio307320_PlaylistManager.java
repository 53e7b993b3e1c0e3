/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app as a broadcast. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers can check progress from
 * any ContextWrapper. A successful load or expand replaces the static currentPlaylist before its
 * broadcast goes out, so receivers can read the result through getPlaylist. ACTION_CANCEL is
 * caught in onStartCommand on the main thread and sets flags that the worker checks.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Playlist.PlaylistBuilder;
import com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the current
 * playlist on a separate handler thread.
 */
public class Audio307320_PlaylistManager extends IntentService {
    /**
     * These strings choose the branch in onHandleIntent. ACTION_CANCEL is acted on in
     * onStartCommand, and when it later reaches onHandleIntent it matches no branch there.
     */
    public static final String ACTION_LOAD = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.action.CANCEL";
    // Defaults to 24 hours
    public static final long DEFAULT_MAX_CACHED_DATA_AGE = 24 * 3600000L;
    /** Broadcasts: the intents broadcast by Audio307320_PlaylistManager to the application. */
    public static final String PLAYLIST_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing
     * request knows them.
     */
    public static final String ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load was not cancelled but produced no playlist; EXTRA_STATUS tells why, such as
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcasts' extra parameters. */
    public static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used both as a request extra for load, expand and save and as an extra of the result
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";
    /** ACTION_LOAD extra parameters. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** ACTION_EXPAND extra parameters. */
    public static final String EXTRA_FILES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand request's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds just the status key; the worker writes it and the static
     * readers read it.
     */
    private static final String PREFS_NAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307320.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store and the builder of the request in progress are kept in fields so that cancel and
     * onDestroy can reach them from the main thread.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;

	/**
	 * Static, so it is shared with callers of getPlaylist and setPlaylist and outlives any one
	 * service instance in the process.
	 */
	private static Playlist currentPlaylist;

    public Audio307320_PlaylistManager() {
        super("Audio307320_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
		return currentPlaylist;
	}

	// Sets or replaces the current playlist
    static void setPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Returns UNKNOWN when nothing is stored. valueOf needs the stored string to be an enum
    	// name, as setStatus writes it.
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here and in isLoadingOrExpanding, since an expand request may end in a save
     * inside the same onHandleIntent call.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null
     * after setting the reason as status. If the store was cancelled without failing, no status is
     * set here and the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Load the data into memory.
        Playlist playlist = null;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not add
                // to the computed age.
                long currentTime = System.currentTimeMillis();
            	// First try to open the file...
            	loader.load(this, filename);
        		// Only load the data if the file was opened and it was created “recently” enough
            	if (!(loader.isCancelled() || loader.hasFailed())) {
            		long timestamp = loader.timestamp;
            		long age = currentTime - timestamp;
            		// A maxAge of zero or less turns the check off. With the default 86,400,000
            		// ms, a file written 25 hours ago has an age of 90,000,000, so it is STALE and
            		// null is returned. A timestamp in the future gives a negative age, which also
            		// counts as stale.
            		boolean fresh = ((maxAge > 0L) ? (age >= 0L && age <= maxAge) : true);
            		if (fresh) {
            			playlist = loader.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            		}
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is an IOException, so it must be caught first to map to
            	// NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
               	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // the disk.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reassigning loader lets onDestroy see that a save is running through the status check.
        loader = new PlaylistStore(playlist);
        // Save the data to disk
        if (loader != null) {
            try {
            	loader.save(this, filename);
            	// SAVED is recorded before the broadcast, so receivers reading the status see the
            	// final value.
            	setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
    			return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the status field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit writes synchronously before returning; this runs on the worker thread, so the
    	// readers see the new status as soon as the call ends.
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Stop the loading/saving thread, but only if it is not saving
        if (status != PlaylistStatus.SAVING) {
            // The store is not cancelled while the status is SAVING, so a save in progress can
            // finish. Cancelling is done by setting the store's state field directly.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistStore.LoadState.CANCELLED;
            }
        }
        // Stop the expansion thread, if it is running
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel takes effect
        // while an earlier request is still being handled instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Cancel any background loading, if loading or etc.
            	cancelled = true;
            	if (loader != null) {
            		loader.state = PlaylistStore.LoadState.CANCELLED;
            	}
            	if (expander != null) {
                    expander.cancel();
                }
            	// Stop myself!
            	stopSelf();
            }
        }
        // Every intent, including ACTION_CANCEL, is still passed to super and queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename is checked; the error path below overwrites
            	// it.
            	setStatus(PlaylistStatus.LOADING);
            	// First try to load the playlist data…
            	String filename	= intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, the 24 hour default applies.
            	long maxAge			= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHED_DATA_AGE);
                Playlist playlist			= null;
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAge);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
    			// We either have a new, fresh playlist...
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the result. It covers the field, the store
                    // and a builder left by an earlier expand, and a playlist that did load is
                    // then dropped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
		            // Send a broadcast to inform the UI that the data was loaded.
		            if (playlist != null) {
                        // currentPlaylist is replaced before sendBroadcast, so receivers calling
                        // getPlaylist get the new playlist. The status stays FRESH from
                        // loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            // Use the loaded playlist
			            currentPlaylist = playlist;
			            broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
		            }
    			} else {
		            // When the status is still LOADING here, the store stopped without failing or
		            // being cancelled.
		            Intent broadcast = new Intent();
		            broadcast.setAction(PLAYLIST_NOT_LOADED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_STATUS, status.name());
		            broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expanding needs a current playlist; without one, error is set and
            	// ERROR_EXPANDING is broadcast with a null id.
            	setStatus(PlaylistStatus.EXPANDING);
            	boolean error = false;
            	Playlist playlist = null;
            	Playlist oldPlaylist = currentPlaylist;
            	String shoutcastId = null;
            	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	if (oldPlaylist != null) {
                	shoutcastId = oldPlaylist.id;
	            	// A missing resource id reads as 0, and getStringArray throws
	            	// Resources.NotFoundException for an invalid id, so callers must supply all
	            	// four array ids.
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test, so saveAfterExpanding can be true with no
                	// name; savePlaylist then reports ERROR_SAVING.
                	if (!"".equals(filename)) {
                		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			// The early return skips the outcome checks below, so this is the only
            			// broadcast for a cancelled expand.
            			broadcastError(null, oldPlaylist.id);
            			error = true;
            			return;
            		} else if (oldPlaylist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
							// The builder starts with the old playlist's id and title. Its source,
							// shuffle, repeat and owner settings are copied, so the new playlist
							// keeps them.
							expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.source = oldPlaylist.source;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.ownerClassName = oldPlaylist.ownerClassName;
					            // The four arrays are passed together, and build() gives the
					            // playlist that replaces currentPlaylist below.
					            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								// Error!
								error = true;
							}
            			} else {
            				// Error!
							error = true;
            			}
            		} else {
            			// Error!
						error = true;
            		}
            	} else {
            		// Error!
					error = true;
            	}
    			// We either have a new, expanded playlist...
                boolean cancelled = (oldPlaylist != null && expander != null && expander.isCancelled());
                // The order of checks is cancellation, then error, then result. This only looks at
                // the builder, since the field was checked before building.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shoutcastId);
                } else if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, shoutcastId);
    			} else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
		            if (playlist != null) {
		                // Send a broadcast to inform the UI that the playlist was expanded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, for the same reason as in the load branch.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
		            }
		            // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
		            // and then to SAVED or ERROR_SAVING.
		            if (saveAfterExpanding) {
		            	savePlaylist(playlist, filename);
		            }
    			} else {
                    // A build that returned null without an error or cancellation is still
                    // reported as ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, shoutcastId);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename	= intent.getStringExtra(EXTRA_FILENAME);
            	// The save uses currentPlaylist as it stands when this intent is handled. Intents
            	// are handled in order, so an earlier load or expand in the queue has already
            	// replaced it.
            	savePlaylist(currentPlaylist, filename);
            }
        }
    }
}
