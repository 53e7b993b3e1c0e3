/*
 * Shows a track list with play, pause, seek, shuffle and repeat controls, while playback itself
 * runs in AudioService and cached downloads in AudioCacheService, both bound in onStart and
 * unbound in onStop. The playlist is either built at once from the Audio307366 resource arrays or
 * loaded and expanded by the Audio307366_PlaylistManager service, which hands the result back
 * through its static current playlist and a broadcast caught by PlaylistManagerReceiver.
 * Broadcasts from the audio service drive the title, seek bar, play and pause buttons and a
 * blinking time while paused. Setting a track as ringtone, notification or alarm sound passes
 * through a write-settings step and a storage permission step, with the chosen position held in
 * the pending fields between callbacks, before SetRingtoneService is started. Track details are
 * fetched by background tasks behind two managed dialogs and kept in saved instance state, so a
 * recreated activity can show them again or restart the fetch.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons and its own click and
 * context-menu listener for the TrackListAdapter rows, so taps on the controls and rows land in
 * methods of this class.
 */
public class Audio307366 extends AndromoActivity
        implements View.OnClickListener,
                   TrackListAdapter.TrackClickListener,
                   TrackListAdapter.TrackMenuListener


{

/* Ringtone permissions */

    private final static int PERMISSIONS_RINGTONE = 1;
    /**
     * Request codes 1 to 3 travel through requestPermissions and come back in
     * onRequestPermissionsResult, where each maps to one RingtoneManager type: 1 to TYPE_RINGTONE,
     * 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. requestStoragePermissionAndSet uses the same
     * mapping when the permission is already granted.
     */
    private final static int PERMISSIONS_NOTIFICATION_SOUND = 2;
    private final static int PERMISSIONS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it and resumes the pending ringtone request. It differs from 1
     * to 3, so the two kinds of request do not share a code.
     */
    private final static int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Holds the ringtone request code (1 to 3) between asking for a permission and the answer
     * arriving; -1 means no request is pending. It is set together with pendingRingtoneType, and
     * both go back to -1 on a grant, a denial, a cancelled confirmation dialog or refused write
     * access.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the track to set, as passed to requestStoragePermissionAndSet and
     * requestWriteSettingsPermission; onRequestPermissionsResult hands it to setItemAsRingtone as
     * the position argument. -1 means none.
     */
    private int pendingRingtoneType = -1;


/* Toolbar */

    private int toolbarColor;


/* Audio service */

    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so each start and stop cycle registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;


/* Audio cache service */

    private AudioCacheService cacheService;
    private CacheQueryTask cacheHelper;
    /**
     * Started from cacheConnection each time the cache service connects and cancelled in onStop,
     * so a sync that is still scanning stops when the activity leaves the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Tracks whether cacheConnection is connected; it is cleared both by onServiceDisconnected and
     * by the unbind in onStop.
     */
    private boolean cacheBound;


/* Set ringtone service */

    private SetRingtoneReceiver ringtoneReceiver;


/* Playlist manager */

    private PlaylistManagerReceiver playlistReceiver;


/* State */

    private static boolean sFirstRun = true;
    /**
     * One ParentChecker shared by all instances of this activity through the static field;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back. The audio receiver compares
     * it with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Starts at -1 and is resolved once in onCreate through ListeningText.getDefaultId; both share
     * actions pass it to ListeningText.getText when no track text can be built.
     */
    int defaultTitleId = -1;


/* Track info dialog and track info */

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the Activity's managed dialogs: showDialog creates each through onCreateDialog the
     * first time and runs onPrepareDialog on every show, until removeDialog drops the kept
     * instance. DIALOG_GETTING_TRACK_INFO is the spinner whose preparation starts the fetch;
     * DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset, both only once the dialog exists.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, stored in onSaveInstanceState while the dialog is
     * open and applied again by onPrepareDialog after layout; showTrackInfo resets it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled. Restored in
     * onCreate, where a true value makes the playlist load pass a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings are the dialog's content: showTrackInfo writes them,
     * onPrepareDialog shows each section only when its string is non-empty, and they round-trip
     * through saved instance state under keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown and cleared when the result arrives, the fetch fails or the spinner is cancelled; if
     * it is still set when state is saved, onCreate sees it and loads the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any; cancelling the spinner dialog or destroying the activity
     * cancels it with interruption allowed and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI of the last stream whose metadata fetch returned no result, or null. isNewHtml
     * compares against it, so asking again for the same stream shows empty info at once instead of
     * fetching. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;


/* Options menu */

    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made while the refresh menu item did not
     * exist yet; onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;


/* Playlist view */

    private boolean initialLoad;
    /**
     * Found in onCreate and then used without null checks by playTrackAt, the prev and next
     * handlers and the receivers, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll back to, and to read, the list position kept under the "listIndex"
     * preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track list needs expanding by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;


/* Current playlist */

    private Playlist playlist;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, so it is only valid
     * between onStart and onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and text; replaced in applyThemeColors, first from onCreate and
     * later from onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived from primaryColor
     * in applyThemeColors.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Flipped on each run of the blinker runnable; it holds the visibility the next run will
     * apply.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of a toast still on screen
     * instead of queuing another.
     */
    private Toast toast = null;


/* Service connection and allowed actions */

    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags start true and gate both the entries that onCreateTrackContextMenu offers and
     * the matching handlers in onContextItemSelected. showShareAction decides whether the toolbar
     * share action is pinned or removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Builds the share text for one track. For example title "Intro", artist "Choir" and album
     * "Live" with no year give "Intro (Choir, Live)"; a web URL item then gets a space and its URI
     * appended. Without a title the URI alone is used, and a null item gives an empty string,
     * before the result goes into the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that fixed order, skipping
                // empty ones.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The URI is appended only for items that isWebUrl accepts; other items share just
                // the title part.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // An item with no title falls back to its URI, or to an empty string when the URI
                // is also null or empty.
                String uri = item.uri;
                text = (uri != null && uri.length() > 0) ? item.uri : "";
            }
        }
        else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound. It records the request code and list position, then checks
     * WRITE_EXTERNAL_STORAGE: when granted it calls setItemAsRingtone at once and clears the
     * pending values; otherwise it shows a rationale dialog or asks directly, and the answer
     * arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        int permission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown when the platform reports the user declined this permission
            // before; OK then triggers the real request, and Cancel, back or an outside touch
            // abandons the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which is the value stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio307366.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
            }
            else {
                // No rationale is needed, so the system dialog is requested straight away; the
                // pending values stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: the request code selects the RingtoneManager type. A code
            // outside 1 to 3 sets nothing but still clears the pending values.
            switch (requestCode) {
                case PERMISSIONS_RINGTONE:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_NOTIFICATION_SOUND:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_ALARM_SOUND:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }


    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar, starts
     * the blink if paused, reconciles the activity's playlist with the service's and redraws the
     * shuffle and repeat indicators; on disconnect only serviceBound is cleared and the
     * audioService reference stays.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's AudioBinder, and the service instance is read from its
            // serviceReference.
            audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service makes the time blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance so both sides share the current index and
            // state; when the service holds none or an empty one, this playlist is handed over. A
            // service holding a different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // initialLoad is true only on a fresh launch. If refreshList ran before the
                // service was bound, the first track is started here instead, only once and by
                // the same idle check.
                if (initialLoad) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };


    /**
     * Connection to AudioCacheService. switchCache selects this activity's cache file before the
     * sync task runs, so the task checks playlist items against that cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio307366_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference in
            // doInBackground, so it has to be set before execute.
            cacheTask.activity = Audio307366.this;
            cacheTask.execute();
        }

        // Only the flag and helper are cleared here; cacheService keeps its last reference.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }

    };


    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs by
     * BlinkController make the time blink. It is started when the service reports Paused and
     * stopped, with the view forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });


    /**
     * Polls the service once a second while it plays: it moves the seek bar and time text to the
     * current position and reposts itself with a 1000 ms delay only while isPlaying is true, so
     * the loop ends by itself once playback stops or pauses. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormatter.format(playerPosition));
                    }
                    else {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Posting on the seek bar runs the next poll on that view's thread;
                        // updateSeekBar starts the same loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };


/* Overridable methods */

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static ParentChecker with the key
        // "material".
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307366_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


/* Shuffle and repeat helpers */

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the button with primaryColor and keeps its current drawable; SEQUENTIAL
        // and any other mode reset the shuffle drawable and tint it with accentColor, so the
        // active mode stands out. A layout without the button makes this a no-op.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, then
     * updates the indicator, stores the mode name under PLAYLIST_MODE and shows the toast.
     * Choosing SHUFFLE reshuffles the local list each time it is applied.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder returns false against the local list, whose order was just changed
                // above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // This named preferences file is shared by setPlaylistMode, setRepeatMode, getShuffleMode
        // and getRepeatMode; commit writes synchronously, so the next getShuffleMode call sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // The menu selections pass null and the indicator taps pass a message, so only the taps
        // show a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted with accentColor; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with primaryColor, so the icon tells one from all
     * and the tint tells on from off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist separately, redraws the
     * indicator and stores the name under REPEAT_MODE in the file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same listener serves both OK and Cancel and tells them apart by its which argument;
     * closing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String title,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);

        builder.create().show();
    }


/* Control states */

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and holds this playlist; in
        // other cases the play button shows. For example playing=true while the service plays
        // another playlist gives shouldHide=false, so play stays visible.
        boolean shouldHide = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldHide) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldHide) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


/* Service helpers */

    private boolean isCachedFileOnDisk(String uri) {
        // A URI counts as on disk only when the cache service is bound, the URI is non-empty and a
        // file exists at the path the cache service gives for it.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String html) {
        // Returns true for a non-null URI unless it equals the stream whose last metadata fetch
        // failed; with lastBadHtml null every non-null URI passes.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Keeps the current track of the service's playlist selected in the newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Prepares a freshly loaded playlist before it replaces the service's. If the service
        // holds a playlist that is neither identical to the current one nor isSameAs the new one,
        // it returns without touching the service. Otherwise it carries over the current track
        // index and player state and hands the new list to the service with startPosition 0; a
        // service with no playlist still receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // refreshState is called on Playlist itself, not on an instance, before the
                // comparisons below.
                Playlist.refreshState();
                // When the service's playlist is identical to the activity's current one, the
                // index mapping is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service
                    // reports as current; otherwise that item is searched for in the new list,
                    // first by item equality and then by URI, and -1 remains when neither matches
                    // or there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, such as -1, leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


/* Basic helpers */

    private void showToast(String text) {
        // Null or empty text is ignored; the toast is created once with empty text and afterwards
        // has its text replaced and is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


/* Permissions */

    private void requestWriteSettingsPermission(int requestCode, final int position) {
        // Write-settings step of setting a sound: records the request code and position, then asks
        // for confirmation. OK opens the system screen where this package can be allowed to modify
        // system settings; Cancel, back or an outside touch clears the pending values. The outcome
        // is checked in onActivityResult under PERMISSION_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package URI, so the settings screen
                        // opens on this application's own entry.
                        Uri uri = Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri");
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }


/* View helpers */

    private void setTotalTimeText(String text) {
        // The view is looked up lazily and kept; a missing view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Picks the control colors. A swatch of -1 means none is known, so the text color of the
     * toolbar theme is used, otherwise the swatch itself. The accent is the theme's inactive shade
     * of that primary color, or the primary color when no toolbar theme resolves. As an ARGB value
     * -1 equals opaque white, so a white swatch also takes the theme path.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, themeId));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        accentColor = primaryColor;
        // The toolbar theme is resolved again here because the swatch branch above skips the first
        // lookup.
        int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, themeId), primaryColor);
        }

        // Buttons, title and times get primaryColor; the shuffle and repeat indicators get
        // accentColor until updateShuffleIndicator or updateRepeatIndicator picks a tint for their
        // mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }


/* Playback helpers */

    private void setItemAsRingtone(int position, int ringtoneType) {
        // Final step of setting a sound. It refuses with a long toast when external storage is not
        // mounted, there is no playlist, the position is invalid, the item is a live stream, or a
        // ringtone is asked for on a device without telephony; otherwise it starts
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position gives a null item and the could-not-get-item toast rather
                // than an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the kept view is also the one the blinker toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


/* Playlist UI */

    private void playTrackAt(int position) {
        // Starts playback of one row. It moves the local current index, reads the item from the
        // adapter, and when the service is known hands it the playlist and sends a play intent
        // carrying the row index. If the service is not bound it binds with the same intent,
        // otherwise it refreshes the seek bar at once. Without a known service only the local
        // index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter is set by refreshList; with no adapter the item is null and nothing is sent.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            serviceIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the kept title view makes updateSeekBar call setTrackTitle again with the
            // service's now-playing text, since it only does so when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }


/* Analytics */

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


/* Ringtone type names */

    private String getRingtoneTypeName(int ringtoneType) {
        // Gives the localized name of a RingtoneManager type for error toasts; any other type
        // throws IllegalArgumentException, and the callers here pass only the three known types.
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }


/* Listening text */

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it survives in saved state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


/* Playlist loading */

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. The builder
        // holds only the id, source, current modes and owner class; setCurrentPlaylist places it
        // in the manager's static slot before startService, so it is there when the intent is
        // handled. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file too,
        // and the refresh spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307366_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio307366/playlist_790267_647135_307366";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio307366_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307366_track_files);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307366_track_titles);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307366_track_descriptions);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307366_track_types);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307366_playlist.json");
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * Shows the current playlist: creates the adapter on first use or swaps its playlist, then
     * scrolls to the position saved under "listIndex". On a fresh launch with the service bound it
     * starts the first track when the service is stopped, or paused on another playlist;
     * initialLoad stays set while the playlist or service is missing.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307366));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own private file, separate from the named file
            // that stores shuffle and repeat; saveListState writes "listIndex" there.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (initialLoad) {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }
    }


/* Play mode */

    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name wins, defaulting to OFF when nothing is stored, so the
        // playlist and service fallbacks below are reached only when the preferences object is
        // null. A stored string that names no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: PLAYLIST_MODE from preferences with SEQUENTIAL as default, then
     * the playlist, the service and finally SEQUENTIAL, the last three only when preferences are
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


/* Save and restore state */

    private void saveListState() {
        // Stores the first fully visible row under "listIndex", using 0 when
        // findFirstCompletelyVisibleItemPosition gives -1, together with the playlist's player
        // state name and current index; commit writes synchronously.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


/* Utility methods */

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known, a playlist is loaded and it isSameAs the service's
        // playlist; the seek bar, the audio receiver and the prev and next buttons act on the
        // service only when this holds.
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings right is not asked for at run time, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE
        // is treated as unable to take a ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshIcon() {
        // Before the options menu exists the request is parked in progressPending, and
        // onCreateOptionsMenu calls this again once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshIcon() {
        // Also drops a parked request, so a spinner asked for before the menu existed is not shown
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }


/* Overrides */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, the decision rests on canWriteSettings rather than on
        // resultCode. With the right granted and a request still pending it moves on to the
        // storage permission step; without it the pending request is dropped.
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes taps on the control bar by view id. Play, pause and stop go to the service as intents
     * when it is known; previous and next go to the service only when it plays this playlist and
     * otherwise just move the local selection; the shuffle and repeat indicators toggle and cycle
     * their modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and sends its current index, or 0 without a
            // playlist; nothing happens while the service is unknown.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this playlist, previous only moves this playlist's
                // current index and redraws the rows, without starting playback; next below works
                // the same way.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode rather
                // than the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu built by onCreateTrackContextMenu. Each group it knows
     * returns true even when a guard stops the action; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        Intent intent;

        // For context menu items, the item id carries the list position and the group id selects
        // the action. Groups 1 to 4, 6 and 11 to 19 match onCreateTrackContextMenu.
        int position = item.getItemId();
        // An item id of -1 carries no row and goes straight to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share a pattern: without write-settings access
                // the settings step runs first and resumes through onActivityResult; with it the
                // flow goes straight to the storage permission step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_NOTIFICATION_SOUND, position);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSIONS_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_ALARM_SOUND, position);
                        }
                    }
                    result = true;
                    break;

                // Share builds text with getNowPlayingText, falls back to the default listening
                // text when that is empty, and sends it as plain text with ACTION_SEND.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String trackText = getNowPlayingText(item1);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ListeningText.getText(this, defaultTitleId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Track info only stores the item and shows the spinner dialog; onPrepareDialog
                // starts the actual fetch when the dialog is shown.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            boolean isLiveStream = item1.type.isLiveStream();
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Download-and-play calls the bound cache service directly, or sends a DOWNLOAD
                // intent with AUTOPLAY true when it is not bound; group 12 does the same with
                // autoplay off. Live streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            }
                            else {
                                intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            }
                            else {
                                intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    result = true;
                    break;

                // Groups 14 and 15 both go through playTrackAt, which starts the chosen row at
                // once.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, the same condition under which the menu offers them.
                case 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;

                // Reset position on the current track seeks the player to 0 and clears the stored
                // progress; on another row it clears only the stored progress, which needs the
                // cache service. The rows are redrawn only when something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            done = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            done = true;
                        }

                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Clearing the cache deletes through the bound service, or with a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                            else {
                                intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    break;
            }
        }

        return result ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: inflates the control bar, wires the buttons and list,
     * restores saved state, then either loads the playlist through the manager or builds it from
     * resources, and finally sets volume control, ads, rotation and theme colors. Binding to the
     * services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio307366_activity_title);

        // The control bar comes from a ViewStub; if inflation gives no view the stub is hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id set in the music_controls layout instead
            // of receiving a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // them; the other buttons are only wired to this listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = ListeningText.getDefaultId(this);
        }

        // Set when a track info fetch was running at the time state was saved.
        boolean needRestartInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here mirror the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needRestartInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes back into the view at once, before the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set from the absence of saved state, so a recreated activity does not auto-start a
        // track.
        initialLoad = (savedInstanceState == null);

        // When the manager is not already loading, expandable playlists are loaded from the saved
        // JSON file and the rest are built here from the four resource arrays and shown at once.
        // While a load is already running, the playlist comes from its broadcast, and only the
        // flags and spinner are restored here.
        if (!Audio307366_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307366_track_types, R.array.Audio307366_track_files);
            if (playlistExpandable) {
                // When the info dialog was showing or a fetch was pending, the max age passed is 0
                // instead of one day.
                needRefreshAction = true;
                // A saved playlist older than one day is reloaded
                loadPlaylist((!showingTrackInfo && !needRestartInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio307366/playlist_790267_647135_307366";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio307366_track_files,
                    R.array.Audio307366_track_titles,
                    R.array.Audio307366_track_descriptions,
                    R.array.Audio307366_track_types
                );
                // The resource builder gets the same source, modes and owner as the one in
                // expandPlaylist, so playlists built either way carry the same settings.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // Without saved state the flags are computed here; after a recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307366_track_types, R.array.Audio307366_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio307366_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied now with -1; onToolbarSwatchReady applies a swatch color later
        // if one is found.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs, each once until removeDialog drops it; onPrepareDialog fills
     * or starts them on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing clears showingTrackInfo, so a later save does not restore
                            // the dialog state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder2.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog so the next
                // showDialog builds a fresh one; with no task running the cancel does nothing
                // here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * when needRefreshAction is set, storing it in refreshMenuItem so showRefreshIcon can attach
     * the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshIcon();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an info task still running so it does not deliver into a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; handled items return true and skip the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The repeat menu entries need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            // Share prefers the service's now-playing text when it has a prepared track, ignoring
            // the no_track text, and appends the URI of a web track; otherwise it uses the local
            // playlist's current item, and as a last resort the default listening text.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListeningText.getText(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved first, so refreshList can scroll back after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

        }

        // Don't call super.onOptionsItemSelected(item) if handled here
        return result ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Starts the work behind each dialog when it is shown. For the spinner it picks a fetch by
     * item kind: stream metadata for live streams, asset details for bundled assets and URL
     * details otherwise, each reporting through a callback. For the info dialog it fills each
     * section from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last metadata fetch failed is not fetched again; empty info
                    // is shown at once.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI, so folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
                            // gives "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the error is posted rather than run here, so the spinner is removed
                            // after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }

                    }
                    else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without a pending item the spinner is removed and an error toast shown, again by
                // posting.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO) {
            // Each section is shown with its heading and divider only when its string is non-empty
            // and hidden otherwise; an empty title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView tv1 = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv1 != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv1.setText(trackInfoTitle);
                    }
                    else {
                        tv1.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View tvh2 = trackInfoView.findViewById(R.id.artist_heading);
                final View tvl2 = trackInfoView.findViewById(R.id.artist_line);
                final TextView tv2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tvh2 != null) {
                        tvh2.setVisibility(View.VISIBLE);
                    }
                    if (tvl2 != null) {
                        tvl2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvh2 != null) {
                        tvh2.setVisibility(View.GONE);
                    }
                    if (tvl2 != null) {
                        tvl2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                final View tvh3 = trackInfoView.findViewById(R.id.album_heading);
                final View tvl3 = trackInfoView.findViewById(R.id.album_line);
                final TextView tv3 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tvh3 != null) {
                        tvh3.setVisibility(View.VISIBLE);
                    }
                    if (tvl3 != null) {
                        tvl3.setVisibility(View.VISIBLE);
                    }
                    if (tv3 != null) {
                        tv3.setText(trackInfoAlbum);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvh3 != null) {
                        tvh3.setVisibility(View.GONE);
                    }
                    if (tvl3 != null) {
                        tvl3.setVisibility(View.GONE);
                    }
                    if (tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }

                final View tvh4 = trackInfoView.findViewById(R.id.year_heading);
                final View tvl4 = trackInfoView.findViewById(R.id.year_line);
                final TextView tv4 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tvh4 != null) {
                        tvh4.setVisibility(View.VISIBLE);
                    }
                    if (tvl4 != null) {
                        tvl4.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(trackInfoYear);
                        tv4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvh4 != null) {
                        tvh4.setVisibility(View.GONE);
                    }
                    if (tvl4 != null) {
                        tvl4.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                }

                final View tvh5 = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View tvl5 = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView tv5 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tvh5 != null) {
                        tvh5.setVisibility(View.VISIBLE);
                    }
                    if (tvl5 != null) {
                        tvl5.setVisibility(View.VISIBLE);
                    }
                    if (tv5 != null) {
                        tv5.setText(trackInfoShoutcast);
                        tv5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tvh5 != null) {
                        tvh5.setVisibility(View.GONE);
                    }
                    if (tvl5 != null) {
                        tvl5.setVisibility(View.GONE);
                    }
                    if (tv5 != null) {
                        tv5.setVisibility(View.GONE);
                    }
                }

                final View tvh6 = trackInfoView.findViewById(R.id.description_heading);
                final View tvl6 = trackInfoView.findViewById(R.id.description_line);
                final TextView tv6 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tvh6 != null) {
                        tvh6.setVisibility(View.VISIBLE);
                    }
                    if (tvl6 != null) {
                        tvl6.setVisibility(View.VISIBLE);
                    }
                    if (tv6 != null) {
                        tv6.setText(trackInfoDescription);
                        tv6.setVisibility(View.VISIBLE);

                        // Restoring the description scroll offset is posted, so it runs after the
                        // dialog's layout pass.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (tvh6 != null) {
                        tvh6.setVisibility(View.GONE);
                    }
                    if (tvl6 != null) {
                        tvl6.setVisibility(View.GONE);
                    }
                    if (tv6 != null) {
                        tv6.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer. A grant for codes 1 to 3 calls setItemAsRingtone
     * with the position held in pendingRingtoneType and the matching type; a denial does nothing.
     * The pending values are cleared after every answer, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case PERMISSIONS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When coming back to an expandable playlist, ads are refreshed and the manager's stored
     * status decides the reload: EXPANDED expands again, SAVED loads the file with a one-day max
     * age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio307366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried through a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state, the spinner and refresh flags, expandability and title text
     * under the keys onCreate reads back. The pending item is stored only when present, which is
     * how onCreate detects an interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, registers the three receivers only when they are not
     * registered yet, binds the cache service and refreshes the seek bar; onStop undoes each of
     * these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted stops a second bindService while an earlier one is still connecting.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The state, text, position, track and error broadcasts all reach
            // AudioServiceReceiver, which ignores them unless the service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The cache service is bound while started.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // onServiceConnected calls this again once the player service is bound.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds the player when bound or connecting, unregisters the receivers, unbinds the
     * cache service, drops kept views so they are looked up again, and removes the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio307366_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * A swatch other than -1 colors the control bar background; the contrasting swatch is passed
     * to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastingSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


/* Track info helpers */

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared first, so a save from here on no longer sees an interrupted
        // fetch. The dialog work is posted to the handler, so callbacks from the info tasks touch
        // dialogs and fields on the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is treated the same as a null result.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // With a song title the title becomes the item title, two line
                            // separators, then the song title. For example, title "Song" and song
                            // "Radio" give "Song\n\nRadio" on Unix-like systems.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream summary has five lines: online when status is non-zero and
                        // offline when 0, then current and unique listeners, peak, maximum and
                        // bitrate, each from its format string.
                        trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them; the description comes from the playlist
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }


/* Helpers */

    private void updateSeekBar() {
        // Refreshes the seek bar from the service. It is enabled only when the service plays this
        // playlist; then a prepared track sets the maximum to the duration, the position and both
        // time texts (-1 shows "0:00"), starts the once-a-second updater when playing, and fills
        // the title if its view was reset. A new change listener is set on each call, and the play
        // and pause buttons are updated last.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormatter.format(playerPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int playerDuration = audioService.getDuration();
                    if (playerDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(playerDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this playlist is playing; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the JSON file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.SAVE", null, this, Audio307366_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307366_playlist.json");
        Audio307366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


/* Track info callbacks */

    static class AssetErrorRunnable
        implements Runnable {

        /**
         * Holding the activity weakly lets a posted runnable run after the activity is gone
         * without keeping it in memory; it then does nothing.
         */
        WeakReference<Audio307366> ref;
        AudioItem item;

        public AssetErrorRunnable(Audio307366 activity, AudioItem i) {
            ref = new WeakReference<Audio307366>(activity);
            item = i;
        }

        public void run() {
            Audio307366 activity = ref.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, R.string.error_getting_asset_info, Toast.LENGTH_LONG).show();
            }
        }

    }

    static class NoTrackRunnable
        implements Runnable {

        WeakReference<Audio307366> ref;

        public NoTrackRunnable(Audio307366 activity) {
            ref = new WeakReference<Audio307366>(activity);
        }

        public void run() {
            Audio307366 activity = ref.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Receives the stream metadata result; it holds the activity weakly and ignores results once
     * the activity is finishing.
     */
    static class MetadataCallback
            implements MetadataTask.DownloadCallback {

        WeakReference<Audio307366> ref;
        AudioItem item;

        public MetadataCallback(Audio307366 activity, AudioItem i) {
            ref = new WeakReference<Audio307366>(activity);
            item = i;
        }

        /**
         * A result clears the failed-stream marker and shows the info; a null result shows empty
         * info and records the stream URI in lastBadHtml, so isNewHtml skips the next fetch for
         * that stream.
         */
        public void onDownloadComplete(ShoutcastInfo result) {
            Audio307366 activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                if (result != null) {
                    activity.lastBadHtml = null;
                    activity.showTrackInfo(item, result);
                }
                else {
                    activity.showTrackInfo(item, ShoutcastInfo.empty());
                    activity.lastBadHtml = item.uri;
                }
            }
        }

        public void onDownloadError(String url, int errorCode) {
        }

    }


/* Cache helper task */

    final class CacheSyncTask
        extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields
         * through it.
         */
        Audio307366 activity;

        /**
         * Runs off the main thread and walks the playlist items, reconciling the cache service's
         * records with what is on disk and what the player is doing, and reports whether any
         * record changed. With no playlist or no cache service it changes nothing.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // keepCached says whether storage is available; queueEnabled whether automatic
                // downloads are allowed.
                boolean keepCached = NetworkChecker.isStorageAvailable();
                boolean queueEnabled = NetworkChecker.canAutoDownload();
                String uri;

                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameAsPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty() instead of the service's current item.
                        currentItem = AudioItem.empty();
                    }
                    boolean isSameTrack;

                    int i = 0, count = activity.playlist.size();
                    for (;;) {
                        // Cancellation is checked before each item, so cancelling from onStop ends
                        // the walk at the next item.
                        if (i < count && !isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                uri = item.uri;
                                isSameTrack = item.isSameAs(currentItem);
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // A cached entry stays playable only while storage is
                                    // available and its file exists; for example with storage
                                    // unavailable each playable entry reached is marked not
                                    // playable.
                                    if (cacheItem.playable && !(keepCached && activity.isCachedFileOnDisk(uri))) {
                                        activity.cacheService.setPlayable(uri, false);
                                        changed = true;
                                    }

                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued entries start downloading when automatic download is
                                    // allowed, except for live streams and items that are not
                                    // downloadable.
                                    if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // An entry still marked PLAYING or STREAMING that is not
                                        // the service's current track of this playlist is reset to
                                        // STOPPED.
                                        if (!sameAsPlaylist || !isSameTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The current track's entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and it is left alone
                                // otherwise.
                                if (sameAsPlaylist && isSameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        else {
                            break;
                        }
                        i++;
                    }
                }
                else {
                    // Without the player service only the playable flags are reconciled.
                    int i = 0, count = activity.playlist.size();
                    for (;;) {
                        if (i < count && !isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                uri = item.uri;
                                if (activity.cacheService.hasItem(uri) &&
                                    activity.cacheService.getItem(uri).playable &&
                                    !(keepCached && activity.isCachedFileOnDisk(uri))) {
                                    activity.cacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                            }
                        }
                        else {
                            break;
                        }
                        i++;
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when a record changed and the task was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


/* Cache broadcast receiver */

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }

    }


/* Audio broadcast receiver */

    public class AudioServiceReceiver
        extends BroadcastReceiver {

        /**
         * Reacts to broadcasts from the audio service, only while it plays this playlist. State
         * changes set the title, buttons, seek bar and blink and then redraw the rows; position
         * changes move the seek bar; text changes set the title; errors show their message as the
         * title.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
                    int playerType = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);

                    // The STATE extra holds a PlaybackState constant name; a null extra or an
                    // unknown name makes valueOf throw.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        // Preparing shows the new title and the pause button, stops the blink with
                        // the time visible, and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing hands the seek bar to updateSeekBar, which also restarts the
                            // once-a-second updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused makes the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time, shows play, stops the blink, and blanks
                        // the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar reference is set, between
                    // onStart and onStop.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a real text that arrives while
                    // the service is stopped and the title shows something other than no_track
                    // blanks the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR".equals(action)) {
                    // An error broadcast without a message leaves the title unchanged.
                    String errorText = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }

    }


/* Set ringtone broadcast receiver */

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        /**
         * Both ringtone broadcasts are received, and neither branch changes the screen.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


/* Playlist manager broadcast receiver */

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        /**
         * Receives playlist manager results. Loaded and expanded playlists replace the activity's
         * playlist, take the stored modes, are synchronized with the service and shown; a
         * not-loaded answer triggers an expansion; an expansion error removes the spinner.
         */
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the service is not updated when it is unknown or
                // holds a non-null playlist that is not the same as the current one; a service
                // with no playlist is updated. For example a service playing another playlist
                // keeps it.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio307366_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through savePlaylist after the modes are
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service makes the time blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A not-loaded answer falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio307366_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is removed even when the manager's playlist slot is empty.
                hideRefreshIcon();
            }
            else if (!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action gets here; of its statuses only ERROR_EXPANDING acts, by
                // removing the spinner, and an unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }


/* Playlist manager */

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved JSON playlist, passing how old it may be;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307366.PlaylistManager.action.LOAD", null, this, Audio307366_PlaylistManager.class);
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307366_playlist.json");
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


/* Track list item selection */

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }


/* Track list context menu */

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the context menu for one row, using the row position as each item id and the
        // group id as the action that onContextItemSelected dispatches on. An invalid position
        // produces an empty menu.
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                // The header is the track title, and the track info entry is offered only for a
                // real item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setItemAsRingtone.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback groups are offered where their handlers act.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // The cache entries exclude each other: cancel while downloading, clear when
                // cached, and otherwise download-and-play plus download. Without the cache service
                // bound the download entries are offered and their handlers fall back to intents.
                if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheService != null && cacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_clear_cache);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play_now);
            menu.add(15, position, 0, R.string.audio_context_menu_play_next);
            // Pause and stop appear only for the row the service is currently playing from this
            // playlist.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset position is offered only when both services are bound.
            if (audioService != null && cacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }

        }
    }

}
