/*
 * Keeps the app's audio cache map and coordinates three helper services: one loads a cache file,
 * one saves it, and one downloads audio files. Requests come in as start-command actions or
 * through the bound CacheQueryTask methods, and results come back as broadcasts that the three
 * inner receivers match against the file name currently in flight. Every status change in the map
 * is rebroadcast and passed to the one registered listener. Switching to another cache file saves
 * the current one first, then loads the new one once that save succeeds, is cancelled or fails.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheQueryTask method delegates to the current map and returns a neutral value (empty item,
 * empty string, false or NONE) when the map is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheQueryTask {

    /**
     * Starts as a new map from the constructor, is replaced whole by a loaded map, and is set to
     * null in onDestroy, hence the null checks in every delegate.
     */
    private CacheQueryTask cache;

    /**
     * Set by loadCache and cleared by any loader result for the same file; loadingFileName is the
     * key a loader broadcast must match to be accepted.
     */
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;
    /**
     * Empty until a load completes; switchCache compares against it and onDestroy saves under it,
     * so with no completed load nothing is saved.
     */
    private String loadedFileName = "";
    /**
     * File to load once the running save ends; set only by switchCache and cleared when that load
     * starts or when the requested file is already loaded.
     */
    private String pendingLoadFileName = "";

    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key a saver broadcast must match; saveCache also uses it to drop a second request for the
     * same file while the first is still running.
     */
    private String savingFileName;
    
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Single external listener; a later setListener call replaces the earlier one.
     */
    private StatusListener listener;

    private final Handler handler = new Handler();
    
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }
    
    /**
     * Handles results from the loader service; it only acts on them while a load for that exact
     * file name is in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
                // A result for any other file, or one arriving after loadingFileName was reset, is
                // ignored, so a stale load cannot replace the current map.
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    loadedFileName = loadFileName;
                    // The loaded map replaces the old one entirely; the old map's status listener
                    // does not carry over.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUDIO_CACHE");
                    if (loadFileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The new map needs its own listener, otherwise status changes on loaded items
                    // would neither be broadcast nor reach the external listener.
                    cache.setListener(new StatusListener() {

                        @Override
                        public void onStatusChanged(String audioUri, CacheState newStatus) {
                            broadcastStatus(audioUri, newStatus);
                            if (listener != null) {
                                listener.onStatusChanged(audioUri, newStatus);
                            }
                        }
                    });
                    broadcastLoaded(loadFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
                // On cancel the existing map stays in use and loadedFileName is left unchanged.
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    // The generic error broadcast carries an empty FILE extra, so receivers learn
                    // that a load failed but not which file.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results. All three outcomes end the save and then start any pending load, so a
     * cache switch goes ahead even if saving the old file failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastSaved(saveFileName);
                    saving = false;
                    savingFileName = "";
                    // loadCache itself returns early when the file is already loading; the pending
                    // name is cleared here in every case so it is not retried.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastCancelled(saveFileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors downloader progress into the map and rebroadcasts it under this service's own
     * actions; URIs with no entry in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each branch matches a different action, so at most one runs even though this first
            // test is a separate if.
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String audioUri = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 ||
                        !cache.hasItem(audioUri)) {
                    return;
                }

                // The destination path is passed through exactly as the downloader reported it,
                // without checking it against the map.
                final String outPath = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH");
                cache.setStatus(audioUri, CacheState.DOWNLOADING);
                broadcastDownloading(audioUri, outPath);
            }
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String audioUri = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 ||
                        !cache.hasItem(audioUri)) {
                    return;
                }

                final String outPath = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH");
                // A finished download makes the item playable and sets it to DOWNLOADED; the
                // autoplay flag that download() sent out comes back here and is forwarded.
                cache.setPlayable(audioUri, true);
                cache.setStatus(audioUri, CacheState.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
                broadcastDownloaded(audioUri, outPath, autoPlay);
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String audioUri = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 ||
                        !cache.hasItem(audioUri)) {
                    return;
                }
                // Only the status changes on cancel; the item's file path still points to the
                // temporary path set in download().
                cache.setStatus(audioUri, CacheState.CANCELLED);
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.ERROR".equals(action)) {
                final String audioUri = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 ||
                        !cache.hasItem(audioUri)) {
                    return;
                }
                cache.setStatus(audioUri, CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
                // A non-empty message is sent in the FILE extra of the error broadcast; without
                // one the generic error with an empty FILE goes out.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    broadcastErrorMessage(errorMessage);
                }
            }
        }
    }

    /**
     * Sends the map as a Parcelable extra to the saver service. Empty names, a null map and a
     * repeat request for the file already being saved are dropped; for example, two SAVE_CACHE
     * commands for a.dat in a row start only one save.
     */
    private void saveCache(String saveFileName) {
        if (saveFileName == null || saveFileName.length() <= 0 || cache == null ||
                saveFileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", saveFileName);
        // The flags are set before the service starts, so the saver receiver can match the result
        // whenever it arrives.
        saving = true;
        savingFileName = saveFileName;
        startService(intent);
    }

    private void broadcastSaved(String saveFileName) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", saveFileName);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String loadFileName) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", loadFileName);
        sendBroadcast(intent);
    }

    /**
     * Starts the loader service for the file and records it as in flight; a repeat request for the
     * file already loading is dropped, like saveCache.
     */
    final void loadCache(String loadFileName) {
        if (loadFileName == null || loadFileName.length() <= 0 || cache == null ||
                loadFileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", loadFileName);
        loading = true;
        loadingFileName = loadFileName;
        startService(intent);
        // Starting the pending file directly counts as serving the pending request, so it is
        // cleared and the saver receiver will not start it again.
        if (loadFileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }
    
    /**
     * Shared by load and save cancellations, so the FILENAME extra may name either a cache being
     * loaded or one being saved.
     */
    final void broadcastCancelled(String loadFileName) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", loadFileName);
        sendBroadcast(intent);
    }

    /**
     * The argument must not be null, and an empty name does nothing. With nothing loaded the file
     * loads at once; with a.dat loaded, switchCache("b.dat") stores b.dat as pending and saves
     * a.dat, and the saver receiver loads b.dat when that save ends; switching to the file already
     * loaded only clears any pending file.
     */
    public final void switchCache(String saveFileName) {
        if (saveFileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(saveFileName);
            } else if (!saveFileName.equals(loadedFileName)) {
                pendingLoadFileName = saveFileName;
                saveCache(loadedFileName);
            } else {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public final CacheItem getItem(String audioUri) {
        if (cache != null) {
            return cache.getItem(audioUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        }
        return "";
    }

    @Override
    public final boolean hasItem(String audioUri) {
        if (cache != null) {
            return cache.hasItem(audioUri);
        }
        return false;
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is already on disk or a download was handed to the downloader,
     * and false when the map is null, the URI is empty or NetworkChecker refuses.
     */
    public final boolean download(final String audioUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || audioUri == null || audioUri.length() <= 0) {
            return false;
        }
        
        // already downloaded ?
        if (!overwrite && cache.isCached(audioUri)) {
            final String outPath = cache.getFilePath(audioUri);
            File file = new File(outPath);
            if (file.exists()) {
                cache.setStatus(audioUri, CacheState.READY);
                broadcastAlreadyInCache(audioUri, outPath, autoPlay);
                return true;
            }
        }
        
        // The network check comes before the QUEUED status, so a refused download leaves the
        // item's status unchanged.
        if (!NetworkChecker.canAutoDownload()) {
            return false;
        }

        cache.setStatus(audioUri, CacheState.QUEUED);
        
        // create destination dir
        File destDir = new File(cache.getCacheDirPath());
        destDir.mkdirs();
        
        // downloads can be saved to temporary file first
        final String tempFilePath = cache.createTempPath(audioUri);
        cache.setFilePath(audioUri, tempFilePath);
        
        // launch download process
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioUri);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH", cache.getFilePath(audioUri));
        // Responses are requested as any audio type, and text/html is listed as unacceptable for
        // the downloader to check against.
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        
        return true;
    }

    @Override
    public final void setProgress(String audioUri, int progress) {
        if (cache != null) {
            cache.setProgress(audioUri, progress);
        }
    }

    @Override
    public final void setItemStatusDetail(String audioUri, int progress, CacheState newStatus) {
        if (cache != null) {
            cache.setItemStatusDetail(audioUri, progress, newStatus);
        }
    }

    @Override
    public final void setStatus(String audioUri, CacheState newStatus) {
        if (cache != null) {
            cache.setStatus(audioUri, newStatus);
        }
    }

    @Override
    public final boolean isCached(String audioUri) {
        if (cache != null) {
            return cache.isCached(audioUri);
        }
        return false;
    }

    @Override
    public final CacheState getStatus(String audioUri) {
        if (cache != null) {
            return cache.getStatus(audioUri);
        }
        return CacheState.NONE;
    }

    @Override
    public final String getFilePath(String audioUri) {
        if (cache != null) {
            return cache.getFilePath(audioUri);
        }
        return "";
    }

    @Override
    public final void setFilePath(String audioUri, String filePath) {
        if (cache != null) {
            cache.setFilePath(audioUri, filePath);
        }
    }

    @Override
    public final String getTempPath(String audioUri) {
        if (cache != null) {
            return cache.getTempPath(audioUri);
        }
        return "";
    }

    @Override
    public final String createTempPath(String audioUri) {
        if (cache != null) {
            return cache.createTempPath(audioUri);
        }
        return "";
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL intent; the outcome returns as the
     * downloader's CANCELLED broadcast, which sets the item's status to CANCELLED.
     */
    public final void cancelDownload(String audioUri) {
        if (cache == null || audioUri == null || audioUri.length() <= 0) {
            return;
        }

        final CacheState status = cache.getStatus(audioUri);
        // Any status other than DOWNLOADING, QUEUED included, leaves the method without any
        // effect.
        if (status == CacheState.QUEUED) {
            // queued downloads are not cancelled here
        } else if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioUri);
            startService(intent);
        }
    }

    /**
     * Returns false when a guard fails, including when NetworkChecker.canAutoDownload() is false;
     * otherwise it returns true at once, before the asynchronous delete finishes, and the result
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String audioUri) {
        if (cache == null || audioUri == null || audioUri.length() <= 0 ||
                !NetworkChecker.canAutoDownload() || !cache.isCached(audioUri)) {
            return false;
        }
        final String filePath = cache.getFilePath(audioUri);
        
        boolean allowed = true;
        // An empty or null path changes nothing, yet the method still returns true.
        if (filePath != null && filePath.length() > 0) {
            File destFile = new File(filePath);
            if (destFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            // After a successful delete the item stays in the map but becomes
                            // unplayable and returns to READY, the same state download() sets for
                            // an item it finds already on disk.
                            cache.setPlayable(audioUri, false);
                            cache.setStatus(audioUri, CacheState.READY);
                            broadcastDeleted(audioUri, filePath);
                        } else {
                            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                            broadcastErrorMessage(audioUri, errorMessage);
                        }
                    }
                });
                task.execute(new String[]{filePath});
            } else {
                // A file that is already gone gets the same state update, but no DELETED broadcast
                // is sent.
                cache.setPlayable(audioUri, false);
                cache.setStatus(audioUri, CacheState.READY);
            }
        }
        
        return allowed;
    }

    /**
     * The intent and its action must be non-null, since action.equals is called on them directly.
     * Save and load fall back to a fixed default cache file name when FILENAME is missing or
     * empty, while SET_ITEM and START do nothing beyond keeping the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.START")) {
            // nothing to do, the service is just started
        } else if (action.equals("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
            if (saveFileName == null || saveFileName.length() == 0) {
                saveFileName = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri_cache.dat";
            }
            saveCache(saveFileName);
        } else if (action.equals("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
            if (loadFileName == null || loadFileName.length() == 0) {
                loadFileName = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri_cache.dat";
            }
            loadCache(loadFileName);
        } else if (action.equals("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD")) {
            final String audioUri = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
            download(audioUri, overwrite, autoPlay);
        } else if (action.equals("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE")) {
            final String audioUri = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI");
            deleteCachedFile(audioUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final void setPlayable(String audioUri, boolean playable) {
        if (cache != null) {
            cache.setPlayable(audioUri, playable);
        }
    }

    /**
     * Replaces a null or EMPTY map with a new one, attaches the status relay, and registers each
     * of the three receivers once, resetting the matching flags so no old request is waited on.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new StatusListener() {

            @Override
            public void onStatusChanged(String audioUri, CacheState newStatus) {
            	broadcastStatus(audioUri, newStatus);
	            if (listener != null) {
	            	listener.onStatusChanged(audioUri, newStatus);
	            }
            }
        });
        
        // listen for download broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // The new receiver is never null at this point, so registration and the flag reset
            // always run.
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 on, the receiver is registered as not exported, so it only gets broadcasts
     * from this app; older versions use plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so this service never handles that save's
     * result broadcast. Nulling the map afterwards makes the delegate methods return their neutral
     * values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        
        // Saves under the last loaded file name; saveCache ignores the empty name, so if no load
        // ever completed nothing is written.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener((StatusListener)null);
        }
        cache = null;
    }
    
    /**
     * Each bind returns a new binder that holds this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes the system call onRebind, not onBind, when clients bind again after
    	// all have unbound.
    	return true;
    }

    void broadcastDownloading(String audioUri, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioUri);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH", destPath);
        sendBroadcast(intent);
    }
    
    void broadcastDownloaded(String audioUri, String destPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioUri);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH", destPath);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string, and a null status would throw on
     * name().
     */
    final void broadcastStatus(String audioUri, CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATUS", newStatus.name());
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILE", audioUri);
        sendBroadcast(intent);
    }
    
    void broadcastAlreadyInCache(String audioUri, String destPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioUri);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH", destPath);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    
    void broadcastDeleted(String audioUri, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioUri);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TO_PATH", destPath);
        sendBroadcast(intent);
    }
    
    /**
     * Sent with an empty FILE extra, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILE", "");
        sendBroadcast(intent);
    }
    
    /**
     * Puts the message itself into the FILE extra, not into ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILE", errorMessage);
        sendBroadcast(intent);
    }
    
    /**
     * Unlike the one-argument form, this puts the message in ERROR_MESSAGE and the affected URI in
     * FILE.
     */
    void broadcastErrorMessage(String audioUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILE", audioUri);
        sendBroadcast(intent);
    }
}
