/*
 * Runs an audio player screen. It lists a Playlist's tracks, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors playback in a seek bar, play and pause
 * buttons, shuffle and repeat indicators and a time label that blinks while paused. The playlist
 * comes either straight from resource arrays or, when Playlist.isExpandable says so, from
 * Audio307373_PlaylistManager: load, expand and save intents go out to it, and
 * PlaylistManagerReceiver handles the broadcasts that come back. onStart binds both services and
 * registers the receivers, and onStop undoes all of that, so service callbacks and broadcasts
 * reach the screen only while it is started. Setting a track as a sound passes through a
 * write-settings check, a storage-permission check and then SetRingtoneService, with pendingType
 * and pendingPosition carrying the request across the system screens.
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

public class Audio307373 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
  /**
   * Style id for the generic share text; it stays -1 until onCreate replaces it with
   * ListeningText's default id.
   */
  int listeningTextStyle = -1;
  /**
   * Assigned only by serviceConnection from the binder's reference and cleared only in onDestroy,
   * so nearly every use is null-guarded; it is not cleared when onStop unbinds or when the service
   * disconnects.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
   * bindService call that may not have connected yet. Together they stop onStart and playTrack
   * from binding twice, and they tell onStop whether unbindService is due.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background reconciliation of cache entries; a new task starts each time the cache service
   * connects, and onStop cancels it.
   */
  private CacheCheckTask cacheCheckTask;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Cached lookup of the title view. playTrack and onStop set it back to null, which makes
   * updateSeekBar fetch the now-playing text from the service on its next pass.
   */
  private TextView trackTitleView;
  /**
   * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the track-info dialog's text between showTrackInfo and
   * onPrepareDialog, and they survive recreation through the saved-instance bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched; non-null while the progress dialog's work is running.
   * onCreate treats a restored value as an interrupted fetch and asks for a playlist load with max
   * age 0.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a track uri by isNewHtml to decide whether a live stream's metadata must be
   * downloaded; in this class it is assigned only when restoring saved state. Declared volatile
   * for visibility across threads.
   */
  volatile String lastHtml;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * The activity's track list. onServiceConnected may replace it with the service's matching
   * object, and the manager's load and expand broadcasts replace it with the manager's playlist.
   */
  private Playlist playlist;
  private SeekBar seekBar;
  private SetRingtoneReceiver ringtoneReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean playlistExpandable;
  /**
   * activeColor tints play, pause, skip, the title and both times; inactiveColor tints shuffle and
   * repeat when they are off. applyColors overwrites both, but activeColor keeps its initial value
   * when no swatch is given and no toolbar_theme attribute resolves.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * True only on a fresh start, with no saved state. Whichever of setupList or onServiceConnected
   * first sees both a playlist and a service may autostart track 0 and then clears the flag.
   */
  private boolean initialLoad;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again on the next onPause.
   */
  private boolean retaining;
  private CacheQueryTask cacheQueryTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioServiceReceiver audioReceiver;
  /**
   * These flags decide which context-menu entries are added and whether their handlers act;
   * showShareAction also decides whether the toolbar share action stays in the menu.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;
  private int swatchColor;
  /**
   * Internal sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
   * permission answer; -1 means nothing is pending. They carry the request across the system
   * permission and settings screens, and each request path resets them when it ends.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * Phase of the paused-time blink, flipped on each BlinkController tick.
   */
  private boolean blinkVisible = false;
  private Toast toast = null;
  /**
   * Whether the toolbar gets a refresh item; set for expandable playlists and kept across
   * recreation.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;
  private String statusText;
  /**
   * Set when startRefreshing runs before the menu exists; onCreateOptionsMenu then starts the
   * spinner.
   */
  private boolean startProgressWhenReady;
  boolean showingTrackInfo;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it, such
   * as the one in showTrackInfo, run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; stays -1 if no display is returned.
   */
  private int rotation = -1;

  /*  Service Connections  */

  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Adopts the bound service and reconciles playlists. A service with no tracks receives this
    // activity's list, and a service already holding a matching list lends its object, so both
    // sides share one instance.
    public final void onServiceConnected(ComponentName className, IBinder iBinder) {
      audioService = (AudioService) ((AudioBinder) iBinder).serviceReference.get();
      serviceBound = true;
      // Refreshes the seek bar, times and buttons before the playlists are reconciled;
      // updateSeekBar disables the bar unless the service already plays this playlist.
      updateSeekBar();
      // A service left paused restarts the blinking time label.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null)
          blinkController.start();
      }
      if (playlist != null && audioService != null) {
        // This local shadows the field and holds the service's playlist; the activity's own list
        // is reached as Audio307373.this.playlist.
        Playlist playlist = Audio307373.this.audioService.getPlaylist();
        if (playlist == null || playlist.size() == 0) {
          Audio307373.this.audioService.setPlaylist(Audio307373.this.playlist);
          Audio307373.this.audioService.startPosition = 0;
          Audio307373.this.audioService.setAutoPlay(false);
        } else {
          // When the lists match, the activity and its adapter switch to the service's object, so
          // both read one shared playlist.
          if (Audio307373.this.playlist.isSameAs(playlist)) {
            Audio307373.this.playlist = playlist;
            Audio307373.this.audioService.startPosition = 0;
            Audio307373.this.audioService.setAutoPlay(false);
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(playlist);
          }
        }
        // On a fresh start this plays track 0 when the service connects with a playlist present,
        // as the matching branch in setupList does: only when the service is stopped, or paused
        // on another playlist.
        if (initialLoad) {
          // Example: on a fresh launch with the service paused on a different playlist, isPaused
          // is true and isSameAs is false, so track 0 of this list starts. With the service paused
          // on this same list, nothing starts.
          if (audioService.isStopped() || (audioService.isPaused() && !Audio307373.this.playlist.isSameAs(playlist)))
            playTrack(0);
          // Cleared even when nothing was played, so the autostart is tried at most once per fresh
          // start.
          initialLoad = false;
        }
      }
      // The indicators show the modes read back from preferences by getShuffleMode and
      // getRepeatMode.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Points the cache service at this screen's own cache file before the check task starts, so
    // the task reads the entries for this playlist.
    public final void onServiceConnected(ComponentName className, IBinder iBinder) {
      cacheService = (AudioCacheService) ((AudioBinder) iBinder).serviceReference.get();
      cacheBound = true;
      cacheService.switchCache("Audio307373_cache.dat");
      // A new task is made on each connection and replaces the reference to any earlier one.
      cacheCheckTask = new CacheCheckTask();
      cacheCheckTask.activity = Audio307373.this;
      cacheCheckTask.execute();
    }

    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheQueryTask = null;
    }
  };
  /*  Blinking Display  */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    // Each tick flips the current-time view between visible and invisible. Code that stops the
    // blink sets the view VISIBLE itself, because the blink can stop in its invisible phase.
    public final void run() {
      if (Audio307373.this.timeCurrentView != null) {
        if (Audio307373.this.blinkVisible)
          Audio307373.this.timeCurrentView.setVisibility(View.VISIBLE);
        else
          Audio307373.this.timeCurrentView.setVisibility(View.INVISIBLE);
        Audio307373.this.blinkVisible = !Audio307373.this.blinkVisible;
      }
    }
  });
  private Runnable progressRunnable = new Runnable() {
    // Pushes the service position into the seek bar and time label, then reposts itself one second
    // later while the service is playing, so the loop ends by itself once playback stops.
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position: the bar gets -1 as given and the label reads
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Builds share text for an item: its title plus, in parentheses, whichever of album, artist and
   * year are non-empty, then the uri for web items; with no title the uri alone is used. Example:
   * title Song, album A, no artist, year Y gives Song (A, Y). The result always goes through the
   * listening_to format, even for a null item.
   */
  private String buildListeningText(AudioItem item) {
    String result = "";
    if (item != null) {
      result = item.title;
      if (result != null && result.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Add extra details about track (default listening-to text is just
        // the title)
        if (hasAlbum || hasArtist || hasYear) {
          result += " (";
          if (hasAlbum) {
            result += album;
            if (hasArtist)
              result += ", " + artist;
            if (hasYear)
              result += ", " + year;
          } else if (hasArtist) {
            result += artist;
            if (hasYear)
              result += ", " + year;
          } else if (hasYear) {
            result += year;
          }
          result += ")";
        }
        // Web items add their address after a space, so Song (A) becomes Song (A) followed by a
        // space and the uri.
        if (item.isWebUrl()) {
          if (result.length() > 0)
            result += " ";
          result += item.uri;
        }
      } else {
        // Without a title the uri takes the title's place; an item with neither yields an empty
        // inner text.
        if (item.uri != null && item.uri.length() > 0)
          result = item.uri;
        else
          result = "";
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Records the request, then sets the sound at once if storage write permission is held, or else
   * asks for it, first through a rationale dialog when the system says one should be shown. The
   * request code sent is the internal type itself, which onRequestPermissionsResult maps back to a
   * sound type.
   */
  private void setSoundWithPermission(int type, int position) {
    pendingType = type;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // pendingType is the request code here, and it still equals the type
                        // passed in.
                        ActivityCompat.requestPermissions(Audio307373.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // Declining the rationale drops the pending request, as does cancelling
                        // the dialog.
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingPosition = -1;
                  }
                });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // Internal types map to RingtoneManager constants: 1 and 2 match TYPE_RINGTONE and
      // TYPE_NOTIFICATION, but 3 maps to TYPE_ALARM, whose value is 4, so the two numberings must
      // not be mixed. Any other type does nothing.
      switch (type) {
        case 1:
          setSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      // The request is complete here; setSound reports its own failures by toast.
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. maxAge passes through
   * untouched: one day (86,400,000 ms) from onRestart and usually from onCreate, or 0 from
   * onCreate while track info is involved. PlaylistManagerReceiver listens for the LOADED and
   * NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.LOAD",
            null, this, Audio307373_PlaylistManager.class);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
            "Audio307373_playlist.json");
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the trackInfo fields from the item and optional stream metadata, then swaps the progress
   * dialog for the info dialog. The work is posted to the handler so the dialogs are handled on
   * the UI thread. The task and item fields are cleared first, so a later cancel of the progress
   * dialog finds no running task.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public final void run() {
          // Dialog 3 is removed rather than dismissed, so onCreateDialog builds it again the next
          // time it is shown.
          removeDialog(3);
          String newLine = System.getProperty("line.separator");
          // Metadata counts only when it is non-null and not the very object returned by
          // ShoutcastInfo.empty(); the check compares references.
          if (info != null && info != ShoutcastInfo.empty()) {
            // A non-empty current song title goes under the item title, after a blank line.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine
                      + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Status reads online for any non-zero status, then listener counts, peak, maximum and
            // bitrate follow, one per line.
            trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank here, so onPrepareDialog hides those sections
          // for dialogs built by this method.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A newly built dialog starts at the top; only a restored one reuses a saved scroll
          // position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL, and any unlisted value through default, resets the shuffle drawable and dims it.
   * SHUFFLE only recolours whatever drawable is already set.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (mode) {
        default:
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to both the activity's and the service's playlist, stores it and toasts when
   * given a message. The service list is not shuffled again when hasSameOrder already reports the
   * activity's freshly shuffled order, so the two lists keep the same order.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
              && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
        audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);

    // Update the shuffle mode in the player Settings
    SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity",
            Context.MODE_PRIVATE);
    // getShuffleMode reads the mode back from this preference file under the same key; commit
    // writes synchronously.
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * OFF and ALL_TRACKS share the repeat drawable and differ only by tint; ONE_TRACK switches to
   * its own drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (mode) {
        case OFF:
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service and on the activity playlist, stores it under REPEAT_MODE where
   * getRepeatMode reads it, and toasts only when a message is given; the options-menu callers pass
   * null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    // Update the repeat mode in the player Settings
    SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity",
            Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Positive and negative buttons share one listener, which tells them apart by the which
   * argument; back presses and outside taps reach the cancel listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
  }

  /**
   * Pause shows only when asked for and the service plays this activity's playlist; in every other
   * case play shows. The button lookups are kept after first use.
   */
  private void updatePlayPause(boolean playActive) {
    playActive = playActive && isPlayingCurrentPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playActive)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playActive)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  // True if the cache service has a file on disk for the given track
  private boolean hasCachedFile(String file) {
    return cacheService != null && file != null && file.length() > 0
            && new File(cacheService.getFilePath(file)).exists();
  }

  /**
   * True for a non-null uri that differs from lastHtml; onPrepareDialog uses it to decide whether
   * a live stream's metadata must be downloaded.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastHtml);
  }

  /**
   * Used when the app may not modify system settings. It remembers the request and, on
   * confirmation, opens the system write-settings screen for this package with request code 50;
   * onActivityResult then continues from the pending values.
   */
  private void requestWriteSettings(int type, int position) {
    pendingType = type;
    pendingPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
              }
            });
  }

  /**
   * Reuses one Toast, so a new message replaces the text of the one showing; null or empty
   * messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A swatchColor of -1 means no swatch, so the active tint comes from the text colour of the
   * toolbar theme when that attribute resolves. The inactive tint is derived from the active one
   * through the same theme, and both are applied to every control found.
   */
  private void applyColors(int swatchColor) {
    // Set the active color based on the swatch color
    if (swatchColor == -1) {
      int toolbarThemeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        activeColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, toolbarThemeResId));
      }
    } else {
      activeColor = swatchColor;
    }

    // Derive the color for non-active indicators from the active color
    inactiveColor = activeColor;
    // With no toolbar theme, the inactive tint stays equal to the active one.
    int toolbarThemeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, toolbarThemeResId), activeColor);
    }

    // Apply colors to views
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(activeColor);
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(activeColor);
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView duration = (TextView) findViewById(R.id.time_total);
    if (duration != null)
      duration.setTextColor(activeColor);
  }

  /**
   * Shows a toast instead of acting unless external storage is mounted, a playlist exists, the
   * position is valid, the item is not a live stream and, for ringtones, the device has phone
   * service. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void setSound(int position, int type) {
    String extStorageState = Environment.getExternalStorageState();
    // Can only save to the ringtone directory if the external storage is
    // mounted
    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(position) ? playlist
                .getItem(position) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Can't set an external stream as a ringtone
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Finds the total-time view on first use; it does nothing if the layout has no such view.
   */
  private void setTotalTime(String time) {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setText(time);
    }
  }

  /**
   * Marks the position current and, if the adapter has an item there and the service is known,
   * gives the service this playlist and sends a play intent with the index. The title view
   * reference is dropped so updateSeekBar fetches the now-playing text again. With no service
   * reference only the index changes.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The item is read through the adapter, so the position must be an adapter position.
    TrackListAdapter adapter =
            (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item =
            (adapter != null ? (AudioItem) adapter.getItem(position)
                    : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", position);
        startService(intent);
        // Reset title so that it will be set when service connects
        trackTitleView = null;
        // The play intent is also the bind intent when no connection exists; onServiceConnected
        // then refreshes the controls.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTime(String time) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Expects a RingtoneManager type, not the internal 1 to 3 codes; any other value, 3 included,
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String result;
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
    }
    return result;
  }

  /**
   * Also stores the text in statusText, which is saved across recreation and compared with
   * no_track by AudioServiceReceiver.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Asks the manager for a fresh expansion. A playlist built with this id, source, modes and owner
   * is set on the manager first; the resource array ids then tell it what to expand, and the
   * result is saved to the same JSON file. PlaylistManagerReceiver stops the spinner on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio307373_PlaylistManager.class);

    Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
    // The same id as the resource-built playlist in onCreate, so playlists from either path carry
    // one id.
    pb.id = "Audio307373/playlist_790267_647135_307373";
    pb.source = Playlist.PlaylistSource.AUTOMATIC;
    pb.shuffleMode = getShuffleMode();
    pb.repeatMode = getRepeatMode();
    pb.ownerClassName = getClass().getName();
    Audio307373_PlaylistManager.setPlaylist(pb.build());

    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio307373_track_files);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio307373_track_titles);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio307373_track_descriptions);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio307373_track_types);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
            "Audio307373_playlist.json");
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  /**
   * Binds the playlist to the list, creating the adapter once and afterwards only swapping its
   * playlist. It restores the scroll position stored by saveListState and runs the fresh-start
   * autoplay if the service is already connected.
   */
  private void setupList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307373));
      } else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // The list starts at the top when nothing was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }
      if (initialLoad) {
        if (playlist != null && audioService != null) {
          boolean isActive = playlist.isSameAs(audioService.getPlaylist());
          // Example: on a fresh start with the service stopped, track 0 plays; with the service
          // paused on this same playlist nothing starts and the paused track is left alone.
          if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
            playTrack(0);
          }
          // Cleared only inside this check, so if the service is not yet bound, onServiceConnected
          // gets the chance to autoplay instead.
          initialLoad = false;
        }
      }
    }
  }

  /**
   * Reads the saved mode, defaulting to OFF; valueOf throws if the stored text names no constant.
   * The playlist, service and OFF fallbacks are reached only if getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity",
            Context.MODE_PRIVATE);
    if (settings != null) {
      result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Same lookup as getRepeatMode but under PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences settings = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity",
            Context.MODE_PRIVATE);
    if (settings != null) {
      result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * player state and current index, in this activity's own preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Also save the player state and the current track
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The activity counts as controlling playback only when the service's playlist matches its own
   * by isSameAs; control updates, seeking and all of AudioServiceReceiver depend on this.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no runtime check and the result is true; from API 23 on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE,
   * so only a device that reports no phone radio counts as lacking service.
   */
  private boolean hasPhoneService() {
    boolean result = false;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      result = true;
    }
    return result;
  }

  /**
   * Shows the indeterminate progress view on the refresh item, or defers it through
   * startProgressWhenReady when the menu is not built yet.
   */
  private void startRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Removes the spinner and any deferred start.
   */
  private void stopRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Finds the seek bar again and enables it only when the service plays this playlist. Once the
   * service is prepared it sets the range, the title (if the view was dropped), the current and
   * total times, starts the progress loop while playing, and attaches a listener that seeks the
   * service on user drags. A -1 from the service shows as 0:00.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // The range is the track duration, so progress values are in the same unit as service
          // positions.
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTime(TimeFormatter.format(totalDuration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the once-a-second progressRunnable loop.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act. The seek reaches the service only while it plays this playlist,
            // but the label follows the thumb in both cases.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPause(audioService.isPlaying());
      }
    }
  }

  /**
   * Hands the current playlist to the manager statically and asks it to write the JSON file;
   * PLAYLIST_SAVED needs no follow-up here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.action.SAVE",
            null, this, Audio307373_PlaylistManager.class);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME",
            "Audio307373_playlist.json");
    Audio307373_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  /**
   * Gives a newly loaded playlist to the service while keeping its playing track. If the service
   * holds a playlist that is neither identical to the activity's nor the same as the new one, it
   * returns without changing the service. Otherwise the current track is located by index, then by
   * item, then by uri, and the service's state is copied onto the new list.
   */
  private void applyPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.refreshState();
        // When the service still holds exactly the activity's list, the position search is
        // skipped.
        if (!currentPlaylist.isIdentical(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Example: the service is on index 3, but the reloaded list moved that track to index 5.
          // The item at 3 differs, indexOf finds 5, and 5 becomes current. If neither search finds
          // it, -1 fails isValidIndex and the loaded index stays.
          int savedPosition = currentPlaylist.getCurrentIndex();
          // If the item at that position has changed, try to
          // find the current track in the new playlist
          if (savedPosition == -1
                  || !AudioItem.areSame(currentPlaylist.getItem(savedPosition), audioService.getCurrentItem())) {
            savedPosition = -1;
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // First try to match by item
              savedPosition = newPlaylist.indexOf(currentItem);
              // Then match by file
              if (savedPosition == -1) {
                savedPosition = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
          }
          if (newPlaylist.isValidIndex(savedPosition)) {
            newPlaylist.setCurrentIndex(savedPosition);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry is added with the track position as its item id, and that id is all
   * onContextItemSelected has to find the track again. Group ids 1 to 4, 6 and 11 to 19 match the cases
   * there.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Nothing is added for an invalid position or with no playlist loaded, which leaves the menu
    // empty.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs phone service, matching the refusal in setSound.
      if (showRingtoneItem && hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (showNotificationItem)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (showAlarmItem)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (showShareItem)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      // The cache and playback groups are offered where their handlers act.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Exactly one cache choice is offered: cancel while downloading, clear when cached,
        // otherwise both download-and-play and download.
        if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        else if (cacheService != null && cacheService.isCached(item.uri))
          menu.add(19, position, 0, R.string.audio_context_menu_clear_cache);
        else {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
      menu.add(14, position, 0, R.string.audio_context_menu_play_now);
      menu.add(15, position, 0, R.string.audio_context_menu_play_next);
      // Pause and stop appear only for the track that is current in the playlist the service is
      // playing.
      if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      // Reset position is offered only with both services, since its handler may seek the player
      // and reset cached progress.
      if (audioService != null && cacheService != null)
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio307373_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and current track are stored on every pause, so setupList can restore the
    // scroll.
    saveListState();
    retaining = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only a manager-backed playlist is refreshed on return: it is expanded again if the manager
    // reports EXPANDED, or reloaded with a one-day max age (86,400,000 ms) if SAVED.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio307373_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a retained configuration change; the next onPause clears it.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);
    // The item being fetched is saved so onCreate knows a fetch was interrupted.
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    // Stored under the key LastBad7Html, which onCreate reads back.
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read from the open dialog; otherwise the key is absent and onCreate restores
    // 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewObj != null) {
        trackInfoScrollY = scrollViewObj.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    // Dialog text is saved whether or not the dialog is open, so a restored dialog shows the same
    // content.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
    // -1 means no swatch, and the controls keep their background. The indicator tints come from
    // statusBarColor, where -1 again means theme colours.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      // Update the background of the music controls
      LinearLayout musicControls =
              (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.swatchColor);
    }
    applyColors(statusBarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes back from the write-settings screen opened by requestWriteSettings. If writing
    // is now allowed, the pending request continues with the storage-permission step; otherwise it
    // is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingPosition != -1) {
            setSoundWithPermission(pendingType, pendingPosition);
          }
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      // Dispatches the control buttons; playback commands reach the service as intents sent
      // through startService.
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands this activity's playlist to the service and starts at the playlist's
          // current index, or at 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this list it skips the track itself; otherwise only the
        // activity's current index moves and the list redraws.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes according to the saved preference and toasts the
        // new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // Retrieve the playlist item from the menu item
    int position = item.getItemId();
    // The menu item id is the track position set in onCreateTrackContextMenu; -1 falls through to
    // the base class.
    if (position != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Groups 1 to 3 pass the write-settings check before the storage permission, and the
        // internal type equals the group id.
        case 1:
          if (showRingtoneItem) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
            } else {
              requestWriteSettings(1, position);
            }
          }
          break;
        case 2:
          if (showNotificationItem) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
            } else {
              requestWriteSettings(2, position);
            }
          }
          break;
        case 3:
          if (showAlarmItem) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
            } else {
              requestWriteSettings(3, position);
            }
          }
          break;
        case 4:
          if (showShareItem) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                String listeningText = buildListeningText(selectedItem);
                if (listeningText.length() == 0) {
                  listeningText = getString(R.string.listening_to,
                          ListeningText.getText(Audio307373.this,
                                  listeningTextStyle));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
              } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              selectedItem.type.isLiveStream();
              // Storing the item and showing dialog 3 makes onPrepareDialog start the fetch.
              trackInfoItem = selectedItem;
              showDialog(3);
            }
          }
          break;
        // Download and play: a bound cache service is told directly, otherwise an intent starts
        // AudioCacheService with autoplay set. Group 12 differs only in that flag.
        case 11:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(selectedItem.uri, false, true);
              } else {
                Intent intent = new Intent(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI",
                        selectedItem.uri);
                intent.putExtra(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY",
                        true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(selectedItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI",
                        selectedItem.uri);
                intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY",
                        false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        // Both groups start the track at once through playTrack.
        case 14:
        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only if the track is still the current one of the playing list when
        // the entry is chosen.
        case 16:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
          }
          break;
        // Resets a track's saved progress to 0. For the current track of the playing list it also
        // seeks the service to 0; any other track is reset only in the cache, and only while the
        // cache service is bound.
        case 18:
          if (audioService != null && playlist != null) {
            boolean stopped = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              stopped = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              stopped = true;
            }
            if (stopped) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file directly, or through an intent when the cache service is
        // unbound.
        case 19:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(selectedItem.uri);
              } else {
                Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra(
                        "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI",
                        selectedItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = false;
      }
    } else {
      handled = false;
    }
    // Groups not listed leave handled false, and the base class gets the item.
    return (handled ? handled : super.onContextItemSelected(item));
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] result = null;
    result = getResources().getStringArray(R.array.activity_000_classes);
    return result;
  }

  @Override
  protected boolean isParentReachable() {
    boolean result = true;
    // Reachability of the parent screen comes from the shared helper.
    result = themeHelper.isReachable(this, "material");
    return result;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio307373_activity_title);

    // The music controls are inflated into their stub, and a failed inflation hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout rather than taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);
    // The layout must contain the recycler: it is used here and in many handlers without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (listeningTextStyle == -1) {
      listeningTextStyle = ListeningText
              .getDefaultId(Audio307373.this);
    }

    boolean gettingDialogInfo = false;
    // Restores the dialog text, the metadata key, the status text and the refresh flags saved by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem =
              (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved fetch item means the info fetch was interrupted by recreation.
      gettingDialogInfo = trackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
              savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
              savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
              savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Set the status text from the saved state
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady =
              savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
              savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
              savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Start the first track automatically on the first load
    initialLoad = savedInstanceState == null;
    // With the manager idle, the source is chosen now. An expandable playlist is loaded, with max
    // age 0 when track info is showing or being fetched and one day otherwise, and it arrives by
    // broadcast. A fixed playlist is built from the four resource arrays and shown at once.
    if (!Audio307373_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio307373_track_types,
              R.array.Audio307373_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || gettingDialogInfo
                ? 0 : 1 * 24 * 60 * 60 * 1000);
      } else {
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audio307373/playlist_790267_647135_307373";
        // fromResources returns the builder used from here on.
        pb = pb.fromResources(this,
                R.array.Audio307373_track_files,
                R.array.Audio307373_track_titles,
                R.array.Audio307373_track_descriptions,
                R.array.Audio307373_track_types);
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        playlist = pb.build();
        setupList();
      }
    } else {
      // With the manager already busy, only a fresh start recomputes expandability, and the
      // spinner resumes if an expansion is running.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio307373_track_types,
                R.array.Audio307373_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio307373_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }
    // Set the volume control stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Determine the current display rotation
    Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation is kept only when a display is returned.
    if (display != null) {
      rotation = display.getRotation();
    }
    // Theme colours are applied first; onToolbarSwatchReady may repaint later.
    applyColors(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds with a START action intent; bindService with BIND_AUTO_CREATE creates the service if
    // needed but does not deliver the action to onStartCommand.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START",
              null,
              this,
              AudioService.class);
      intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Receivers are created and registered here and torn down in onStop, so service and manager
    // broadcasts are handled only while the screen is started.
    if (audioReceiver == null) {
      // Create an IntentFilter for AudioActivity to receive AudioService
      // broadcasts
      IntentFilter audioServiceFilter =
              new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
      audioServiceFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED");
      audioServiceFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED");
      audioServiceFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        registerReceiver(audioReceiver, audioServiceFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter soundServiceFilter = new IntentFilter(
              "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET");
      soundServiceFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR");
      soundServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, soundServiceFilter);
    }

    if (playlistReceiver == null) {
      // Create an IntentFilter for AudioActivity to receive PlaylistManager
      // broadcasts
      IntentFilter playlistActionFilter =
              new IntentFilter(
                      "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistActionFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistActionFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistActionFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistActionFilter
              .addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.ERROR");
      playlistActionFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, playlistActionFilter);
    }
    // The cache service is bound while started.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    // Refreshes the controls from any service reference kept from an earlier start; a later
    // connection callback refreshes them again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written out on leaving, unless a save is already running.
    if (playlistExpandable
            && !Audio307373_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }
    // Unbinds even when a bind was only requested, so a pending connection is dropped too.
    if (serviceBound || serviceBindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cache connection is unbound unconditionally, matching the unconditional bind in onStart.
    unbindService(cacheConnection);
    cacheBound = false;
    // Dropped view references force fresh lookups after the next start.
    trackTitleView = null;
    seekBar = null;
    stopRefreshing();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only when needRefreshAction is set; a spinner requested before the
    // menu existed starts now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshing();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A running info task is cancelled and the service reference dropped when the activity is
    // destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        // Share text prefers the service's now-playing text when it is prepared, skipping empty
        // text or no_track and appending a web item's uri. Otherwise it uses the current playlist
        // item, and finally the generic listening text.
        String listeningText = "";
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
                  && !nowPlaying.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem playItem = audioService.getCurrentItem();
          if (playItem != null && playItem.isWebUrl()) {
            if (listeningText.length() > 0)
              listeningText += " ";
            listeningText += playItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningText = buildListeningText(playlist.getCurrentItem());
          }
        }
        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to,
                  ListeningText.getText(Audio307373.this, listeningTextStyle));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
        startActivity(intent);
        handled = true;
        break;
      // Always reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Shuffle choices are applied but leave handled false, so the base class also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a loaded playlist; without one the base class handles the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        handled = true;
        break;
    }
    return (handled ? true : super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    // Each time the menu opens, checks the radio items that match the saved shuffle and repeat
    // modes.
    menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu shuffleMenu = menuItem.getSubMenu();
      if (shuffleMenu != null) {
        menuItem = shuffleMenu
                .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeatMenu = menuItem.getSubMenu();
      if (repeatMenu != null) {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        menuItem = repeatMenu.findItem(id);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // Request codes are the internal types 1 to 3 from setSoundWithPermission, mapped here to
    // RingtoneManager types with the saved pendingPosition. A denied or cancelled request, with
    // empty results, sets nothing.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission is granted
          setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission is granted
          setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission is granted
          setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared after every code, including ones passed to the base class.
    pendingType = -1;
    pendingPosition = -1;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: 2 is the track-info view, and 3 is the indeterminate progress shown while
    // info is fetched.
    Dialog result = null;
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        trackInfoView = LayoutInflater.from(Audio307373.this).inflate(R.layout.audio_track_info, null);
        result = new AlertDialog.Builder(this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                    // Closing either way clears showingTrackInfo, so the dialog is not restored
                    // after recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(Audio307373.this);
        result = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the fetch and removes the dialog; with no task running, cancel only
            // dismisses it.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each section shows only when its text is non-empty, with its heading, line view and text
        // toggled together; an empty title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          // Title
          TextView titleText =
                  (TextView) trackInfoView
                          .findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              titleText.setText(trackInfoTitle);
            else
              titleText.setText(getString(R.string.track_has_no_title));
          }
          // Artist
          View artistHeading =
                  trackInfoView.findViewById(R.id.artist_heading);
          View artistLine =
                  trackInfoView.findViewById(R.id.artist_line);
          TextView artistText =
                  (TextView) trackInfoView
                          .findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          // Album
          View albumHeading =
                  trackInfoView.findViewById(R.id.album_heading);
          View albumLine =
                  trackInfoView.findViewById(R.id.album_line);
          TextView albumText =
                  (TextView) trackInfoView
                          .findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          // Year
          View yearHeading =
                  trackInfoView.findViewById(R.id.year_heading);
          View yearLine =
                  trackInfoView.findViewById(R.id.year_line);
          TextView yearText =
                  (TextView) trackInfoView
                          .findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          // Shoutcast metadata
          View shoutcastHeading =
                  trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine =
                  trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText =
                  (TextView) trackInfoView
                          .findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null
                  && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          // Description
          View descriptionHeading =
                  trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
                  trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText =
                  (TextView) trackInfoView
                          .findViewById(R.id.description_text);
          if (trackInfoDescription != null
                  && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Scroll to the previous position
              final ScrollView scrollView =
                      (ScrollView) trackInfoView
                              .findViewById(R.id.scrollview);
              // The scroll is posted so it runs after layout, once the content height is known.
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // A fetch starts each time the progress dialog is prepared. Live streams get a metadata
        // download unless the uri equals lastHtml, in which case empty metadata is shown at once;
        // assets are read from the packaged files, and other items by uri.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              trackInfoItem = item;
              MetadataTask.DownloadCallback callback =
                      new Audio307373DownloadCallback(this, item);
              MetadataTask metadataTask = new MetadataTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoCallback callback;
            callback = new Audio307373TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String file = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder
                // uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                // If the asset cannot be opened, the fetch is abandoned and an update runnable is
                // posted for the item.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio307373UpdateRunnable(this, item));
                }
              }
            } else {
              UrlInfoTask urlTask = new UrlInfoTask(callback);
              trackInfoTask = urlTask;
              urlTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to fetch, an error runnable is posted instead.
          if (handler != null) {
            handler.post(new Audio307373ErrorRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    // Handles SetRingtoneService broadcasts.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do once the sound is set
      } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported to the user
      }
    }
  }

  /**
   * Applies manager results. Loaded and expanded playlists replace the activity's list, not-loaded
   * starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Computed before the swap: true when the service exists and either holds no playlist or
        // holds one matching the old activity list. Such a service is then pointed at the new
        // list.
        boolean isActive = !(audioService == null || (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist)));
        // The modes are read before the swap, so the new list carries the current settings rather
        // than whatever the loaded file held.
        Playlist.RepeatMode previousRepeatMode = getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
        // Make sure the activity has the latest playlist object
        Playlist updatedPlaylist =
                Audio307373_PlaylistManager.getPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = previousRepeatMode;
          playlist.shuffleMode = previousShuffleMode;
          // applyPlaylist runs first so the service keeps its track; then the list and indicators
          // refresh and the merged list is saved back.
          applyPlaylist(playlist);
          // Update the list contents
          setupList();
          // Update the shuffle and repeat indicators
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (isActive) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          // The blink resumes if the service is paused on this list.
          if (audioService != null && isPlayingCurrentPlaylist() &&
                  audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null)
              blinkController.start();
          }
        }
      } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // There is no usable saved playlist, so it is rebuilt from resources.
        expandPlaylist();
      } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean isActive = !(audioService == null || (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode previousRepeatMode = getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
        // Make sure the activity has the latest playlist object
        Playlist updatedPlaylist =
                Audio307373_PlaylistManager.getPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = previousRepeatMode;
          playlist.shuffleMode = previousShuffleMode;
          applyPlaylist(playlist);
          // Update the list contents
          setupList();
          // Update the shuffle and repeat indicators
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isActive) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshing();
      } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
        // Nothing to do after saving
      } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307373.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String status = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    // Handles AudioService broadcasts.
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored unless the service plays this activity's playlist.
      if (isPlayingCurrentPlaylist()) {
        if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(action)) {
          String stateStr =
                  intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
          intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
          // The STATE extra must be present and name a PlaybackState constant; valueOf throws
          // otherwise.
          AudioService.PlaybackState state =
                  AudioService.PlaybackState.valueOf(stateStr);
          switch (state) {
            // Preparing shows the pause button, resets the time to 0:00 and stops the blink.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPause(true);
              if (blinkController != null && timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              break;
            case Stopped:
              // Stopped also blanks the title unless it already shows no_track.
              if (seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              updatePlayPause(false);
              if (blinkController != null && timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPause(true);
              if (blinkController != null && timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPause(false);
              if (blinkController != null)
                blinkController.start();
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so per-track indicators follow.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED".equals(action)) {
          // Update the seek bar view
          if (seekBar != null) {
            int seekPosition =
                    intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
        } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
          String nowPlayingText =
                  intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. While the service is stopped, any other text is blanked
          // unless the title already shows no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED".equals(action)) {
          // Track changes are handled through the state broadcasts
        } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR".equals(action)) {
          String error =
                  intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
          if (error != null)
            setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Runs in the background after the cache service connects and reconciles its entries with the
   * playlist. Entries whose file is gone lose playable, queued downloads restart when
   * auto-download is allowed, and out-of-date PLAYING or STREAMING states fall back to STOPPED.
   * When the service plays this list, the current track's state follows the service, and a true
   * result makes the UI thread redraw the list.
   */
  final class CacheCheckTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; the task reads the activity's fields through it.
     */
    Audio307373 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updateLayout = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean checkCacheFiles = NetworkChecker.isStorageAvailable();
        boolean checkQueued = NetworkChecker.canAutoDownload();
        if (activity.audioService != null) {
          boolean serviceUsesPlaylist =
                  activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // AudioItem.empty() when the service plays another list.
          AudioItem backgroundTrack =
                  (serviceUsesPlaylist ? activity.audioService
                          .getCurrentItem()
                          : AudioItem.empty());
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String file = item.uri;
              boolean isBackgroundTrack = item.isSameAs(backgroundTrack);
              if (activity.cacheService.hasItem(file)) {
                CacheItem savedItem = activity.cacheService.getItem(file);
                // Example: with storage unavailable, checkCacheFiles is false, so every playable
                // entry is marked unplayable; with storage available, only entries whose file is
                // missing are.
                if (savedItem.playable && !(checkCacheFiles && activity.hasCachedFile(file))) {
                  activity.cacheService.setPlayable(file, false);
                  updateLayout = true;
                }
                CacheItem.CacheState cacheStatus = savedItem.state;
                // Queued items restart only if they are downloadable and not live streams.
                if (checkQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if (cacheStatus == CacheItem.CacheState.PLAYING
                        || cacheStatus == CacheItem.CacheState.STREAMING) {
                  // Only the track the service is playing from this list may keep PLAYING or
                  // STREAMING.
                  if (!serviceUsesPlaylist || !isBackgroundTrack) {
                    activity.cacheService.setStatus(file,
                            CacheItem.CacheState.STOPPED);
                    updateLayout = true;
                  }
                }
              }
              // The current track mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused; a stopped service changes nothing.
              if (serviceUsesPlaylist && isBackgroundTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(file,
                            CacheItem.CacheState.STREAMING);
                    updateLayout = true;
                  } else {
                    activity.cacheService.setStatus(file,
                            CacheItem.CacheState.PLAYING);
                    updateLayout = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(file,
                          CacheItem.CacheState.PAUSED);
                  updateLayout = true;
                }
              }
            }
          }
        } else {
          // Without a service only the playable flags are checked.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String file = item.uri;
              if (activity.cacheService.hasItem(file)) {
                CacheItem savedItem = activity.cacheService.getItem(file);
                if (savedItem.playable && !(checkCacheFiles && activity.hasCachedFile(file))) {
                  activity.cacheService.setPlayable(file, false);
                  updateLayout = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(updateLayout);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updateLayout = (Boolean) result;
      // A cancelled task or an unchanged cache leaves the list as it is.
      if (!isCancelled() && updateLayout) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
