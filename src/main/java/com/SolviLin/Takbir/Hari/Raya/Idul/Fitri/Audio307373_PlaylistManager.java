package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves playlists.
 */
public class Audio307373_PlaylistManager extends IntentService
{
    /** Actions that this service handles */
    public static final String ACTION_PLAYLIST_LOAD
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.LOAD";
    /**
     * Saves the playlist currently held in memory to the file named by EXTRA_FILENAME. The intent
     * carries no playlist.
     */
    public static final String ACTION_PLAYLIST_SAVE
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.SAVE";
    /**
     * Rebuilds the loaded playlist from the four string-array resources passed as extras. It ends
     * in ERROR_EXPANDING if nothing has been loaded yet.
     */
    public static final String ACTION_PLAYLIST_EXPAND
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.EXPAND";
    /** Cancels the current action being performed by this service */
    public static final String ACTION_PLAYLIST_CANCEL
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.CANCEL";
    /** Broadcasts when the playlist has been loaded */
    public static final String BROADCAST_PLAYLIST_LOADED
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcasts when the playlist has not been loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcasts when the playlist has been expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcasts when the playlist has been saved */
    public static final String BROADCAST_PLAYLIST_SAVED
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcasts in case of an error */
    public static final String BROADCAST_PLAYLIST_ERROR
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.ERROR";
    
    /** Extra for passing the name of the playlist file to load/save */
    public static final String EXTRA_FILENAME
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME";
    /** ID of the resource to load the names of the media files from */
    public static final String EXTRA_FILES_RES_ID
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID";
    /** ID of the resource to load the titles of the media files from */
    public static final String EXTRA_TITLES_RES_ID
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID";
    /** ID of the resource to load the descriptions of the media files from */
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** ID of the resource to load the track types from */
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A flag representing whether the expanded playlist should be automatically
     * saved or not
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of the loaded playlist file <br/>
     * The playlist is marked as "stale" if it is older than the specified age.
     * A value of zero or less disables the limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Passes the resulting status of the load/save operation
     * 
     * @see PlaylistStatus
     */
    public static final String EXTRA_STATUS
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";
    /**
     * Names the playlist involved in expansion and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID";
    
    /** Default maximum age of the stored files (24 hours) */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /** Preferences filename */
    public static final String PREFS_FILENAME
        = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager";
    /** Preferences key for the status string */
    public static final String PREF_STATUS = "STATUS";
    
    /**
     * Current status of the load/save operation
     * 
     * @see EXTRA_STATUS
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Tracks the task that loads or saves the playlist file */
    private volatile Playlist.PlaylistStore loadTask;
    
    /** Tracks the task that expands the playlist */
    private volatile Playlist.PlaylistBuilder expandTask;
    
    /** Allow loading/expansion to be cancelled */
    private volatile boolean cancelled;
    
    /**
     * Stores the currently loaded playlist
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Backed by a static field, so the playlist outlives this service instance for as long as the
     * process lives. It is null until a playlist has been loaded, expanded or set.
     */
    static Playlist getPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * Loads a playlist from a file!
     * 
     * @param filename Name of the playlist file
     * @param maxAgeMillis Maximum age of the playlist file in milliseconds. The
     *            playlist is discarded if it is older than the allowed age.
     * @return Returns the playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while this method runs on the worker thread.
        loadTask = new Playlist.PlaylistStore();
        if (loadTask != null)
        {
            try
            {
                // Taken before the read, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                
                // Read the playlist file
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    // Age of the file. A negative age, meaning a timestamp in the future, is stale
                    // unless the limit is disabled. Example: with a limit of 86,400,000 ms, a file
                    // written 25 hours ago gives ts = 90,000,000, which is STALE, and null is
                    // returned.
                    long ts = now - loadTask.timestamp;
                    if (maxAgeMillis <= 0 || (ts >= 0 && ts <= maxAgeMillis))
                    {
                        // Only a fresh file becomes a playlist. When the file is stale, playlist
                        // stays null and onHandleIntent broadcasts NOT_LOADED with the status.
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loadTask.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException catch: FileNotFoundException is a
                // subclass, so the compiler would reject it if placed after. A missing file keeps
                // its own status, separate from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /** Retrieves the most recently stored status */
    static PlaylistStatus getStatus(ContextWrapper ctxt)
    {
        // Reads the value persisted by setStatus, so callers see the last status even when the
        // service is not running. UNKNOWN if nothing is stored. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_FILENAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            // Restore preferences
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return s;
    }
    
    /**
     * Sets the currently loaded playlist.
     * 
     * @param playlist The playlist to set as the currently loaded playlist
     */
    static void setPlaylist(Playlist playlist)
    {
        // Replaces the shared playlist without sending any broadcast. Passing null clears it.
        loadedPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to a file and broadcasts the result.
     * 
     * @param playlist Playlist to save
     * @param filename File to save to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loadTask field so that a cancel or onDestroy can reach the save.
            // onDestroy leaves it alone while the status is SAVING.
            loadTask = new Playlist.PlaylistStore(playlist);
            if (loadTask != null)
            {
                try
                {
                    if (false)
                    {
                        throw (IOException) null;
                    }
                    loadTask.save(this, filename);
                    
                    // Mark status as saved
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Broadcast that playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    
                    // Returning here keeps a successful save away from the error status below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Reached on invalid arguments or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so
     * getStatus elsewhere sees it once this returns. Every caller runs on the IntentService worker
     * thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                PREFS_FILENAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor
                = prefs.edit();
            if (prefsEditor != null)
            {
                // Store the current status also as a shared preference for easy
                // retrieval
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Notifies interested parties that an error has occurred
     * 
     * @param filename Name of a file that was involved in the problem
     * @param playlistId ID of a playlist that was involved in the problem
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status first, so this carries the specific ERROR_ or CANCELLED_
        // value.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * Checks if the PlaylistManager is expanding a playlist
     * 
     * @param ctxt Context
     * @return Returns whether PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper ctxt)
    {
        // The status is persisted. If the process dies mid-expansion, this keeps returning true
        // until another status is written.
        return getStatus(ctxt) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the PlaylistManager is loading -- i.e. reading and expanding --
     * a playlist file.
     * 
     * @param ctxt Context
     * @return Returns whether PlaylistManager is currently loading a playlist
     *         file
     */
    static boolean isLoading(ContextWrapper ctxt)
    {
        PlaylistStatus ps = getStatus(ctxt);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if the PlaylistManager is currently saving or expanding a
     * playlist
     * 
     * @param ctxt Context
     * @return Returns whether PlaylistManager is currently saving or expanding
     *         a playlist
     */
    static boolean isSaving(ContextWrapper ctxt)
    {
        PlaylistStatus ps = getStatus(ctxt);
        // EXPANDING counts as both loading and saving; an expansion ends in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Constructs the service
     */
    public Audio307373_PlaylistManager()
    {
        // Name of the worker thread that runs onHandleIntent.
        super("Audio307373_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued. This is the only
        // place a cancel can act while onHandleIntent is busy with an earlier intent.
        if (intent != null)
        {
            String action = intent.getAction();
            // The cancelled flag is never reset in this class, so once set it stays set for the
            // life of this service instance.
            if (ACTION_PLAYLIST_CANCEL.equals(action))
            {
                // User has cancelled
                cancelled = true;
                
                if (loadTask != null)
                {
                    // Cancel loading of the playlist
                    loadTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expandTask != null)
                {
                    // Cancel expansion of the playlist
                    expandTask.cancel();
                }
                
                // Stop the service
                stopSelf();
            }
        }
        
        // The cancel intent is still queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING
            && loadTask != null
            && (loadTask.isLoading() || loadTask.isSaving()))
        {
            // Cancel loading
            loadTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expandTask != null
            && (expandTask.isPending() || expandTask.isRunning()))
        {
            // Cancel expansion
            expandTask.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action))
            {
                // Persisted before any work, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // A missing extra falls back to 24 hours. Zero or a negative value turns the age
                // check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    // Attempt to load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Checked after loading, so a cancel that arrives during the read turns any result
                // into CANCELLED_LOADING and drops the playlist. expandTask may be left over from
                // an earlier expansion in this service instance.
                if (cancelled
                    || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled()))
                {
                    // User has cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null)
                {
                    // Broadcast the loaded playlist
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the loaded playlist for future reference
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Broadcast that nothing was loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left behind, such as STALE or
                    // NOT_FOUND.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
            else if (ACTION_PLAYLIST_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works only from the playlist held in memory and never reads a file.
                Playlist oldPlaylist = loadedPlaylist, playlist = null;
                if (oldPlaylist == null)
                {
                    // Playlist has not been loaded yet
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Captured here so the error broadcasts below still name the playlist being
                // expanded.
                final String playlistId = oldPlaylist.id;
                
                // Resources to expand the playlist from
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (!cancelled)
                {
                    if (oldPlaylist != null)
                    {
                        // Real work of creating the playlist
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Expand the playlist
                            expandTask = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expandTask != null)
                            {
                                // All four extras must name string-array resources. A missing
                                // extra gives id 0, for which getStringArray throws
                                // Resources.NotFoundException.
                                String[] files = res.getStringArray(filesResId),
                                         titles = res.getStringArray(
                                             titlesResId),
                                         descs = res.getStringArray(
                                             descsResId),
                                         trackTypes = res.getStringArray(
                                             trackTypesResId);
                                // Metadata is copied from the old playlist; only the tracks come
                                // from the resources.
                                expandTask.source = oldPlaylist.source;
                                expandTask.shuffleMode = oldPlaylist.shuffleMode;
                                expandTask.repeatMode = oldPlaylist.repeatMode;
                                expandTask.ownerClassName = oldPlaylist
                                        .ownerClassName;
                                playlist = expandTask
                                        .addTracks(
                                                files, titles, descs, trackTypes
                                        ).build();
                            }
                        }
                    }
                }
                else
                {
                    // User has cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                
                // A cancel from onStartCommand can land while build() runs. Any playlist built in
                // that case is dropped.
                if (expandTask != null && expandTask.isCancelled())
                {
                    // User has cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // Playlist has been created; broadcast it
                if (playlist != null)
                {
                    // Mark status as expanded since we have a playlist
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Broadcast the playlist
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the expanded playlist for future reference
                        loadedPlaylist = playlist;
                        // Only the id travels in the broadcast; receivers get the playlist itself
                        // through getPlaylist.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        sendBroadcast(broadcast);
                    }
                    
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        // Save the expanded playlist
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    // Broadcast the error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_PLAYLIST_SAVE.equals(action))
            {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds. If nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
