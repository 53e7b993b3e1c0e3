package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the in-background work involved with recreating (loading) and saving playlists. 
 * The current playlist is available just for reading from any other class in 
 * the same process (application) through the getCurrentPlaylist() static method.
 */
public class Audio307366_PlaylistManager extends IntentService
{
	// Requested actions
	public static final String ACTION_LOAD = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.ERROR";
	
	// Call to cancel pending operations
	public static final String ACTION_CANCEL = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.CANCEL";
	
	// This applies to both loading and saving a playlist
	public static final String EXTRA_FILENAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME";
	
	// When true, an expanded playlist is saved to EXTRA_FILENAME right afterwards
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID";
	
	// String-array resource IDs used to expand the playlist
	public static final String EXTRA_FILES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Max age of a loaded playlist; defaults to 1 day
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Process-wide and static, so it outlives any one service instance. It is replaced only after
	 * a successful load or expand, or through setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	private static final String SHARED_PREFERENCES_NAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and cancel these
	 * tasks while onHandleIntent() uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	
	// Finer-grained outcome of the last operation than the playlist tasks
	// report; it is mirrored into SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand(). Nothing here clears it, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	public Audio307366_PlaylistManager()
	{
		super("Audio307366_PlaylistManager");
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time. A null intent leaves action
	 * empty, so nothing below runs.
	 */
	@Override
	protected void onHandleIntent( final Intent intent )
	{
	    Playlist playlist = null;
	    String filename = "", playlistId = "", action = "";
	    int filesResId = 0, titlesResId = 0, descriptionsResId = 0,
	    	trackTypesResId = 0;
	    boolean doSave = false;
	    
		if( intent != null )
		{
			action = intent.getAction();
			
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra( 
					EXTRA_MAX_AGE_MILLISECS, 
					86400000L );
				
				// A missing or empty filename is reported as ERROR_LOADING without touching any
				// file.
				if( filename != null && ! "".equals( filename ) )
				{	 
				    playlist = loadPlaylist( filename, maxAgeMillisecs );
				    
				    // Cancellation is only checked after the load returns. A playlist loaded
				    // meanwhile is dropped, and CANCELLED_LOADING is broadcast.
				    if( cancelled || ( fileTask != null && fileTask.isCancelled() ) || 
				    	( expandTask != null && expandTask.isCancelled() ) )
				    {
				    	setStatus( PlaylistStatus.CANCELLED_LOADING );
				    	broadcastError( filename, null );
				    }
				    else if( playlist != null )
				    {
				    	if( playlist != null )
				    	{
				    		broadcastPlaylistLoaded( filename, playlist );
				    	}
				    }
				    else
				    {
				    	// The status broadcast here is whatever loadPlaylist() left, such as
				    	// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell these apart.
				    	broadcastPlaylistNotLoaded( filename );
				    }
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// We're only interested in expanding the current playlist
				playlist = currentPlaylist;
				
				if( playlist != null )
				{
					playlistId = playlist.id;
	
					// Missing IDs default to 0, and Resources.getStringArray(0) throws. All four
					// arrays must be supplied.
					filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0 );
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra( EXTRA_FILENAME );
					
					// The filename can be supplied to save the playlist directly 
					// after expanding is done
					if( ! "".equals( filename ) )
					{
					    doSave = intent.getBooleanExtra(
					    		EXTRA_SAVE_AFTER_EXPANDING, false );
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				
				// Save the current playlist
				playlist = currentPlaylist;
				
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// With no current playlist, savePlaylist() reports ERROR_SAVING.
				savePlaylist( playlist, filename );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand()
			}
		}
		
		// The expand result is handled here, outside the intent branch, so the error and cancel
		// paths share one place that sets the status and broadcasts.
		if( ACTION_EXPAND.equals( action ) )
		{
			if( playlist == null )
			{
				// There is no current playlist to expand
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			
			// A cancel received before expansion starts skips the resource reads. playlist is
			// nulled and the request ends here, so the later branches cannot report anything more.
			if( cancelled )
			{
				// Cancellation takes precedence over expanding
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				playlist = null;
				return;
			}
			else if( playlist != null )
			{
				// Expand the playlist
				Resources resources = getResources();
				
				if( resources != null )
				{
					expandTask = new Playlist.PlaylistBuilder(
						playlist.id, playlist.title );
					
					if( expandTask != null )
					{
						String[] files = resources.getStringArray(
							filesResId );
						String[] titles = resources.getStringArray(
							titlesResId );
						String[] descriptions = resources.getStringArray(
							descriptionsResId );
						String[] trackTypes = resources.getStringArray(
							trackTypesResId );
						
						expandTask.source = playlist.source;
						expandTask.shuffleMode = playlist.shuffleMode;
						expandTask.repeatMode = playlist.repeatMode;
						expandTask.ownerClassName = playlist.ownerClassName;
	
						// The builder keeps the id and metadata of the current playlist and only
						// adds the tracks from the four arrays.
						playlist = expandTask.addTracks( files, titles, descriptions, 
							trackTypes ).build();
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
			}
			
		    // The builder can be cancelled from the main thread while it is building, so this
		    // check comes before the success branch.
		    if( expandTask != null && expandTask.isCancelled() )
		    {
		    	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		    	broadcastError( null, playlistId );
		    }
		    else if( playlist != null )
		    {
				setStatus( PlaylistStatus.EXPANDED );
				// EXPANDED is broadcast, and the current playlist is replaced, before saving
				// starts. Receivers therefore see the expansion before any SAVED or save error.
				broadcastPlaylistExpanded( playlist );
				
				// If the save flag is set, save the playlist right away
				if( doSave )
				{
					savePlaylist( playlist, filename );
				}
		    }
		    else
		    {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
		    }
		}
	}

	/**
	 * Sets SAVED or ERROR_SAVING and broadcasts the matching result. A null playlist or an empty
	 * filename never reaches the file store.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			fileTask = new Playlist.PlaylistStore( playlist );
			
			if( fileTask != null )
			{
				try
				{
					fileTask.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				}
				catch( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Load a playlist using the specified filename, and then check
	 * its freshness.
	 * @param filename for the playlist
	 * @param maxAgeMillisecs a playlist older than this is reported as stale
	 * and not returned
	 */
	private Playlist loadPlaylist( final String filename, 
	    final long maxAgeMillisecs )
	{
		Playlist outPlaylist = null;
		fileTask = new Playlist.PlaylistStore();
		
		if( fileTask != null )
		{
			try
			{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				fileTask.load( this, filename );

				// Returns null. A cancel leaves the status the caller set in place; a failed store
				// ends as ERROR_LOADING.
				if( fileTask.isCancelled() || fileTask.hasFailed() )
				{
					// Nothing is loaded
					if( fileTask.hasFailed() )
					{
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				}
				else
				{
					long playlistAge = currentTime - fileTask.timestamp;
					
					// A non-positive max age loads the playlist regardless of
					// its age (freshness).
					if( maxAgeMillisecs > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillisecs ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						outPlaylist = fileTask.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch( FileNotFoundException e )
			{
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return outPlaylist;
	}
	
	/**
	 * Set the status, mostly for tracking when data-gathering requests
	 * have different outcomes.
	 * Whenever the status is set, a copy is made to SharedPreferences
	 * so that other threads, especially the main UI thread, can read it.
	 * @param status the new status
	 */
	private void setStatus( final PlaylistStatus status )
	{
		// Written to preferences with commit() so other components can read it through
		// readStatus(). commit() writes synchronously on the calling worker thread.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES_NAME, 0 );
		
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null )
			{
				editor.putString( SHARED_PREFS_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Get a reference to the generated playlist, to use by a thread
	 * in the same process (application).
	 * @return the current playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus( final ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFERENCES_NAME, 0 );
		
		if( prefs != null && prefs.contains( SHARED_PREFS_STATUS ) )
		{
			// valueOf() throws if the stored string is not a PlaylistStatus name. Only setStatus()
			// writes this key here.
			status = PlaylistStatus.valueOf( 
				prefs.getString( SHARED_PREFS_STATUS, 
				PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	/**
	 * Set the new current playlist.
	 * @param playlist the playlist to track and keep
	 */
	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding( final ContextWrapper context )
	{
		return( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoading( final ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading because the playlist is not final until expansion ends.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( final ContextWrapper context )
	{
		// Expanding may be followed by saving
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastPlaylistLoaded( final String filename, 
		final Playlist playlist )
	{
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_PLAYLIST_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The current playlist is replaced only on a successful load, before receivers are
		// notified.
		currentPlaylist = playlist;
		intent.putExtra( EXTRA_FILENAME, filename );
		sendBroadcast( intent );
	}
	
	private void broadcastPlaylistNotLoaded( final String filename )
	{
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, filename );
		sendBroadcast( intent );
	}
	
	private void broadcastPlaylistExpanded( final Playlist playlist )
	{
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		currentPlaylist = playlist;
		// playlist must be non-null; its id identifies which playlist was expanded.
		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		sendBroadcast( intent );
	}
	
	private void broadcastPlaylistSaved( final String filename )
	{
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		sendBroadcast(intent);
	}
	
	private void broadcastError( final String filename, final String playlistId )
	{
		Intent intent = new Intent();
		
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		
		if( filename != null )
		{
		    intent.putExtra( EXTRA_FILENAME, filename );
		}

		if( playlistId != null )
		{
		    intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a load is marked cancelled.
		if( status != PlaylistStatus.SAVING )
		{
			// Don't cancel save operations
			if( fileTask != null && ( fileTask.isLoading() || fileTask.isSaving() ) )
			{
			    fileTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		
		if( expandTask != null )
		{
			// ...but cancel an ongoing expansion
			if( expandTask.isRunning() || expandTask.isPending() )
			{
				expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued. A cancel can therefore reach tasks that
	 * the worker thread is still running.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, 
			final int startId )
	{
		// Handle a cancel request from another thread in the process
		// (application) that might need to interrupt the current operation
		if( intent != null )
		{
			String action = intent.getAction();
			
			if( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if( fileTask != null )
				{
					fileTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				
				if( expandTask != null )
				{
					expandTask.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		
		// The super call queues every intent, including ACTION_CANCEL, for onHandleIntent(), which
		// ignores the cancel.
		return super.onStartCommand( intent, flags, startId );
	}
}
