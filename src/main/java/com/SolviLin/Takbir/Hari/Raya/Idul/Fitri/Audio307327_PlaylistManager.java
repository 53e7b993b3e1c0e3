/*
 * Handles playlist requests delivered as intents, running them one at a time on the worker thread
 * of an IntentService and answering each with a broadcast. onHandleIntent branches on the action:
 * a load reads a stored playlist through a PlaylistStore and keeps it only if it is recent enough,
 * an expand builds a new playlist from resource string arrays on top of the current one, and a
 * save writes the current playlist to a file. The resulting playlist lives in a static field
 * shared by the process, while progress is written to private SharedPreferences so the static
 * helpers can read it from any context. Cancel requests are caught in onStartCommand on the main
 * thread, so they can flag the store and builder while a job is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio307327_PlaylistManager extends IntentService {
  // IntentService can perform, e.g. ACTION_LOAD
  public static final String ACTION_LOAD = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND="com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.action.CANCEL";

  // Broadcast events that this service sends
  public static final String BROADCAST_PLAYLIST_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED="com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager.broadcast.ERROR";
  
  // Parameters that go into Intents
  public static final String EXTRA_FILENAME = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID="com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING="com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS="com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS";

  /**
   * Store of the latest load or save, replaced by each job and read from the main thread by
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistStore storage;
  /**
   * In-memory copy of the last status set here; every broadcast that carries a status reads this
   * field.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and checked after a load and before an expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance; set after a successful load or expand and read
   * by the save action.
   */
  private static Playlist currentPlaylist;
  /**
   * Builder of the expansion in progress, kept in a field so a cancel arriving on the main thread
   * can stop it.
   */
  private volatile Playlist.PlaylistBuilder expandTask;

  public Audio307327_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio307327_PlaylistManager");
  }

  /**
   * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been stored
   * yet.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxWrapper){
    PlaylistStatus s=PlaylistStatus.UNKNOWN;
    SharedPreferences sp=ctxWrapper.getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager", MODE_PRIVATE);
    if (sp!=null && sp.contains("STATUS"))
      s=PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
    return s;
  }

  /**
   * Updates the field and the preferences together; commit writes synchronously, so a component
   * reading getStatus right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus s){
    status=s;
    SharedPreferences sp=getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307327.PlaylistManager", MODE_PRIVATE);
    if (sp!=null){
      SharedPreferences.Editor edit=sp.edit();
      if (edit!=null){
        edit.putString("STATUS",s.name());
        edit.commit();
      }
    }
  }

  /**
   * Lets callers ask from any context whether a load or an expansion is under way, based only on
   * the persisted status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper){
    PlaylistStatus s=getStatus(ctxWrapper);
    if (s==PlaylistStatus.LOADING ||
      s==PlaylistStatus.EXPANDING)
      return true;
    else
      return false;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper){
    PlaylistStatus s=getStatus(ctxWrapper);
    if (s==PlaylistStatus.SAVING ||
      s==PlaylistStatus.EXPANDING)
      return true;
    else
      return false;
  }

  static boolean isExpanding(ContextWrapper ctxWrapper){
    PlaylistStatus s=getStatus(ctxWrapper);
    if (s==PlaylistStatus.EXPANDING)
      return true;
    else
      return false;
  }

  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist pl){
    currentPlaylist=pl;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A running load is marked cancelled, but a store operation is left alone while the status is
    // SAVING, so a save in progress is not interrupted by shutdown.
    if (status!=PlaylistStatus.SAVING && storage!=null && (storage.isLoading() || storage.isSaving()))
      storage.state=Playlist.PlaylistStore.LoadState.CANCELLED;
    if (expandTask!=null && (expandTask.isPending() || expandTask.isRunning()))
      expandTask.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age of 86400000 ms is 24 hours.
        final long ma=intent.getLongExtra(EXTRA_MAX_AGE,86400000l);
        if (filename!=null && !"".equals(filename)){
          Playlist pl=loadPlaylist(filename,ma);
          // Cancellation is checked first, so a cancelled load reports an error even if a playlist
          // was returned.
          if (cancelled || (storage!=null && storage.isCancelled()) || (expandTask!=null && expandTask.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }else if (pl!=null){
            Intent bintent=new Intent();
            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist=pl;
            bintent.putExtra(EXTRA_FILENAME,filename);
            sendBroadcast(bintent);
          }else{
            Intent bintent=new Intent();
            bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here was set by loadPlaylist, for example STALE or NOT_FOUND, and tells
            // listeners why nothing was loaded.
            bintent.putExtra(EXTRA_STATUS,status.name());
            bintent.putExtra(EXTRA_FILENAME,filename);
            sendBroadcast(bintent);
          }
        }else{
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a local copy of the static playlist so a replacement made elsewhere during the
        // expansion does not change what this job builds on.
        final Playlist current=currentPlaylist;
        if (current!=null){
          final String plid = current.id;
          // A missing resource id extra reads as 0.
          final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0); 
          final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0); 
          final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0); 
          final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0); 
          final String filename=intent.getStringExtra(EXTRA_FILENAME);
          boolean save=false;
          // Saving needs the flag set and a non-empty filename; a null filename still passes this
          // check and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false))
            save=true;
          Playlist pl=null; 
          if (cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }else{
            Resources res=getResources();
            if (res!=null){
              // The builder keeps the current id and name, and the lines below copy over the
              // playlist settings. The expanded playlist replaces the current one under the same
              // identity.
              expandTask=new Playlist.PlaylistBuilder(current.id,current.title);
              if (expandTask!=null){
                String[] files=res.getStringArray(filesResId);
                String[] titles=res.getStringArray(titlesResId);
                String[] descriptions=res.getStringArray(descriptionsResId);
                String[] trackTypes=res.getStringArray(trackTypesResId);
                expandTask.source=current.source;
                expandTask.shuffleMode=current.shuffleMode;
                expandTask.repeatMode=current.repeatMode;
                expandTask.ownerClassName=current.ownerClassName;
                pl=expandTask.addTracks(files,titles,descriptions,trackTypes).build();
              }
            }
          }
          // A cancelled builder wins over any playlist it produced, so the result is discarded and
          // an error is broadcast.
          if (expandTask!=null && expandTask.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plid);
          }else if (pl!=null){
            setStatus(PlaylistStatus.EXPANDED);
            Intent bintent=new Intent();
            bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bintent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist=pl;
            bintent.putExtra(EXTRA_PLAYLIST_ID,pl.id);
            sendBroadcast(bintent);
            // The save runs after the expanded broadcast, so listeners receive the expanded event
            // before the saved event.
            if (save) 
              savePlaylist(pl,filename);
          }else{
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, plid);
          }
        }else{
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; when there is none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist pl = null;
    storage = new Playlist.PlaylistStore();
    if (storage != null) {
      try {
        long currentTimeMillis = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed()) {
          // The start time is taken before the load, so the age does not include the time the load
          // itself took.
          long age = currentTimeMillis - storage.timestamp; 
          // A maxAgeMillis of 0 or less turns the age check off. With a timestamp 2 hours old, the
          // age is 7200000 ms, which is within 86400000, so the playlist is FRESH. A timestamp in
          // the future gives a negative age and is treated as STALE.
          if (maxAgeMillis<=0 || (age >=0 && age <= maxAgeMillis)) {
            pl = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  private void savePlaylist(Playlist pl, String filename){
    if (pl==null || filename==null || "".equals(filename)){
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing storage with a store that wraps the playlist makes cancel and onDestroy act on
    // this save.
    storage = new Playlist.PlaylistStore(pl);
    if (storage!=null){
      try{
        storage.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        Intent bintent=new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME,filename);
        sendBroadcast(bintent);
      }catch (IOException ioe){
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent!=null){
      final String action = intent.getAction();
      // Runs on the main thread while the worker may be busy, which is why cancellation is flagged
      // here rather than in onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled=true;
        if (storage!=null)
          storage.state=Playlist.PlaylistStore.LoadState.CANCELLED;
        if (expandTask!=null)
          expandTask.cancel();
        // Stopping the service triggers onDestroy, which repeats the cancellation checks on the
        // store and builder.
        stopSelf();
      } 
    }
    // The cancel intent is still queued by super, and onHandleIntent ignores it when it arrives.
    return super.onStartCommand(intent, flags, startId);
  }

  // Reports the current status to listeners through a broadcast.
  private void broadcastError(String filename, String plid){
    // The error broadcast carries the status name, plus the filename or playlist id when the
    // caller has one.
    Intent bintent=new Intent();
    bintent.setAction(BROADCAST_ERROR);
    bintent.addCategory(Intent.CATEGORY_DEFAULT);
    bintent.putExtra(EXTRA_STATUS,status.name());
    if (filename!=null)
      bintent.putExtra(EXTRA_FILENAME,filename);
    if (plid!=null)
      bintent.putExtra(EXTRA_PLAYLIST_ID,plid);
    sendBroadcast(bintent);
  }
}
