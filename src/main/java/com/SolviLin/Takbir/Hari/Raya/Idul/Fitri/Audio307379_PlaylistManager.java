/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving) one intent at a time on the IntentService worker thread, and reports each outcome
 * through broadcasts. A LOAD or EXPAND result becomes the static currentPlaylist, which the next
 * EXPAND or SAVE reads, so callers must load or set a playlist before asking to expand or save it.
 * Each step writes a PlaylistStatus to SharedPreferences, which lets other components poll
 * progress through readStatus and its helpers without binding. CANCEL is caught in onStartCommand
 * on the main thread. It flags the shared store and expander so that work already running on the
 * worker thread sees the cancellation.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio307379_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * it is volatile. It holds whichever store the latest load or save created.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED extra read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and read by the worker thread after a load and before an
     * expand. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance in the process and is shared with callers
     * through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio307379_PlaylistManager() {
        super("Audio307379_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the load succeeds and is fresh enough, and returns
     * null otherwise. Each outcome except cancellation records its status. The time is read before
     * loading, so a slow load does not add to the measured age.
     */
    private Playlist loadPlaylist(String filename, long staleIfOlderThanMilliSecs) {
        Playlist result = null;

        store = new Playlist.PlaylistStore();
        if(store != null) {
            try {
                long currentTimeInMilliSecs =
                    System.currentTimeMillis();
                store.load(this, filename);
                // If the store was cancelled, no status is set here, so the stored status stays
                // LOADING and null is returned.
                if(!store.isCancelled() && !store.hasFailed()) {
                    // With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives an age above the limit, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // STALE.
                    long playlistAge = currentTimeInMilliSecs - store.timestamp;
                    // A limit of zero or below turns the age check off, so any successfully loaded
                    // file counts as FRESH.
                    if(staleIfOlderThanMilliSecs <= 0
                            || (playlistAge >= 0
                            && playlistAge <= staleIfOlderThanMilliSecs)) {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any Context in the process. It
     * returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379.PlaylistManager",
            Context.MODE_PRIVATE);
        if(preferences != null
                && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences
                .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also called by the worker thread before it broadcasts a load or expand result, so receivers
     * of that broadcast can fetch the new playlist through getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio307379_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a new store and announces PLAYLIST_SAVED with the
     * filename. Assigning the new store to the field lets CANCEL and onDestroy reach a save that
     * is still running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if(store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved
                        .setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                            + "PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
                        filename);
                    sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the volatile field, then persists the name under "STATUS". commit() writes
     * synchronously, so readStatus sees the new value as soon as this call returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379.PlaylistManager",
            Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the specific error
     * status first. The filename and playlist-ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent error = new Intent();
        error.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
            + "PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(
            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS",
            status.name());
        if(filename != null) {
            error
                .putExtra(
                    "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                        + ".FILENAME", filename);
        }
        if(playlistID != null) {
            error
                .putExtra(
                    "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                        + ".PLAYLIST_ID", playlistID);
        }
        sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running store is marked cancelled unless the status is SAVING, so an in-progress save
        // is left to finish.
        if(this.status != PlaylistStatus.SAVING
            && this.store != null
            && (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                /* Cancels a running load or save */
        }
        // The builder is cancelled only while it is pending or running. This stops an unfinished
        // expansion when the service is torn down.
        if(this.expander != null
            && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                + "PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is stored before the extras are read, so pollers see the load as busy
                // even if the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                    .getStringExtra(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                            + ".FILENAME");
                // If the intent has no MAX_AGE extra, the limit is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, which is one day.
                long staleIfOlderThanMilliSecs = intent
                    .getLongExtra(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                            + ".MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = this
                        .loadPlaylist(filename, staleIfOlderThanMilliSecs);
                    // Cancellation is checked after the load returns and overrides its outcome. A
                    // playlist that did load is dropped and reported as CANCELLED_LOADING through
                    // an error broadcast.
                    if(cancelled
                            || (this.store != null && this.store.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent loaded = new Intent();
                                loaded
                                    .setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                                        + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                loaded
                                    .putExtra(
                                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager"
                                            + ".extra.FILENAME", filename);
                                sendBroadcast(loaded);
                            }
                        } else {
                            Intent notLoaded = new Intent();
                            notLoaded
                                .setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                                    + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                            // if the store was cancelled without throwing.
                            notLoaded
                                .putExtra(
                                    "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager"
                                        + ".extra.STATUS", this.status.name());
                            notLoaded
                                .putExtra(
                                    "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager"
                                        + ".extra.FILENAME", filename);
                            sendBroadcast(notLoaded);
                        }
                    }
                }
            } else if(("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                + "PlaylistManager.action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one. It keeps the same id and
                // title and copies the source, shuffle, repeat and owner settings. The tracks come
                // from four string-array resources whose IDs are passed as extras, each defaulting
                // to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist != null) {
                    String newPlaylistID = oldPlaylist.id;
                    int filesResourceID = intent
                        .getIntExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".FILES_RES_ID", 0);
                    int titlesResourceID = intent
                        .getIntExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".TITLES_RES_ID", 0);
                    int descriptionsResourceID = intent
                        .getIntExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceID = intent
                        .getIntExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".TRACK_TYPES_RES_ID", 0);
                    String newPlaylistFilename = intent
                        .getStringExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".FILENAME");
                    // A missing filename is null, which passes the empty-string test. So
                    // saveAfterExpand can be true with no filename, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(newPlaylistFilename)
                        && intent
                        .getBooleanExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if(oldPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                oldPlaylist.title);
                            if(this.expander != null) {
                                String[] files = resources
                                    .getStringArray(filesResourceID);
                                String[] titles = resources
                                    .getStringArray(titlesResourceID);
                                String[] descriptions = resources
                                    .getStringArray(descriptionsResourceID);
                                String[] types = resources
                                    .getStringArray(trackTypesResourceID);

                                this.expander.source = oldPlaylist.source;
                                this.expander.shuffleMode = oldPlaylist.shuffleMode;
                                this.expander.repeatMode = oldPlaylist.repeatMode;
                                this.expander.ownerClassName = oldPlaylist.ownerClassName;

                                playlist = this.expander
                                    .addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that reached the builder during addTracks
                    // wins over a playlist that was still produced.
                    if(this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistID);
                    } else if(playlist != null) {
                        // The status is EXPANDED when the broadcast goes out. An optional save
                        // that follows then moves it through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if(playlist != null) {
                            Intent expanded = new Intent();
                            expanded
                                .setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                                    + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expanded
                                .putExtra(
                                    "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager"
                                        + ".extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expanded);
                        }
                        if(saveAfterExpand) {
                            this.savePlaylist(playlist, newPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String) null);
                }
            } else if(("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                + "PlaylistManager.action.SAVE").equals(action)) {
                // Saves the current playlist, whichever LOAD, EXPAND or setCurrentPlaylist last
                // stored. If there is none, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(
                    currentPlaylist,
                    intent
                        .getStringExtra(
                            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra"
                                + ".FILENAME"));
            } else if(("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                + "PlaylistManager.action.CANCEL").equals(action)) {
                /* Handled by onStartCommand() */
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued for the
     * worker thread. That is why CANCEL can reach a load, save or expand that is already running.
     * The CANCEL intent is still passed to super, and if it reaches onHandleIntent it does nothing
     * there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307379."
                + "PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if(this.store != null) {
                    this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                        /* Cancels a running load or save */
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                // Stops the service. Its onDestroy then also cancels a store or expander that is
                // still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
