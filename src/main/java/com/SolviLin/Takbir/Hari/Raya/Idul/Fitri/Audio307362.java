package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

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

/**
 * The list adapter's click and context-menu callbacks and the click listener of every control-bar
 * button all point back at this one instance, so each user action ends up in onClick,
 * onTrackClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio307362 extends AndromoActivity
  implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
  /**
   * The storage request codes double as the pending sound type. Code 1 (written as a literal) is
   * the ringtone, 2 the notification sound and 3 the alarm sound, and both
   * setRingtoneWithPermission and onRequestPermissionsResult map each code back to its
   * RingtoneManager type. The same numbers are also the context-menu group ids for those three
   * actions.
   */
  private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
  /**
   * Used only with startActivityForResult for the system write-settings screen. onActivityResult
   * tells that result apart from the storage request codes by this value.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static boolean sPlayOnStart = true;
  /**
   * One checker shared by every instance of this screen, and used only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
  /**
   * Stays -1 until onCreate reads the display rotation.
   */
  private int rotation;
  private int toolbarColor;
  private String statusText;
  /**
   * Null until playerConnection connects, and set back to null in onDestroy. onServiceDisconnected
   * only clears serviceBound, so this can still point at the old service after a disconnect.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache connection completes and cleared in onStop and on disconnect. The code
   * mostly tests cacheService for null rather than this flag.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * A new task is created on each cache-service connection and is cancelled in onStop, so at most
   * one reconciliation pass belongs to a started screen.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated when dialog 2 is first created, then reused by onPrepareDialog to fill its sections
   * and by onSaveInstanceState to read its scroll position.
   */
  private View trackInfoView;
  /**
   * The track-info values shown by dialog 2. They are filled before the dialog is shown and saved
   * to and restored from instance state, so a recreated screen can show the same text again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info lookup (dialog 3) is in progress. It is saved as a Parcelable so that a
   * recreated screen can start the lookup again, and it is cleared when the lookup finishes, fails
   * or is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  // Stream URL whose status page could not be read last time
  volatile String lastBadHtml;
  /**
   * Whether the track list must be loaded and expanded through the playlist manager instead of
   * being built from resources. It decides whether onRestart reloads and whether onStop saves the
   * playlist.
   */
  private boolean playlistExpandable;
  /**
   * True only after a start without saved state. Whichever of refreshTrackList and
   * onServiceConnected first has both a playlist and a service may auto-play track 0 and then
   * clears this, so the first playback happens at most once and a rotation does not restart it.
   */
  private boolean needsInitialLoad;
  /**
   * Set when the framework asks for a retained instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the progress spinner made before the options menu existed.
   * onCreateOptionsMenu applies it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be on screen. It is cleared by the dialog's OK and
   * cancel handlers and saved so that a recreated screen can tell the dialog was open.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheQueryTask pendingLoad;
  private PlayMode playerType = PlayMode.STREAM;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 marks the value as not yet resolved, and onCreate then replaces it with ListeningText's
   * default id. It is passed to ListeningText.getText for the fallback share text.
   */
  int themeColor;
  /**
   * -1 in either field means no ringtone request is pending. Both are set before any dialog or
   * permission request and cleared once the request is done or dropped.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * One Toast is reused for every showToast call, so a new mode message replaces the one already
   * on screen instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Replaced in applyToolbarColors. accentColor tints the active controls and tintColor the
   * inactive mode indicators.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  /**
   * bindRequested is set as soon as bindService is called, while serviceBound is set only once the
   * connection arrives. onStart binds only when both are false, and onStop unbinds when either one
   * is true, so a bind still pending at stop is undone too.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates both the menu entry added in onCreateTrackContextMenu and its handler in
   * onContextItemSelected. The share flag only gates the context-menu share, while
   * optionsShareEnabled gates the toolbar one.
   */
  private boolean ringtonesAreEnabled = true;
  private boolean notificationSoundsAreEnabled = true;
  private boolean alarmSoundsAreEnabled = true;
  private boolean shareEnabled = true;
  private boolean optionsShareEnabled = true;
  private boolean blinkOn = false;
  /**
   * Created in the constructor, so its runnables run on the thread that builds the activity.
   * Track-info results are posted through it to reach the views.
   */
  private final Handler handler;
  private BlinkController blinker;
  /**
   * A self-rescheduling runnable. updateSeekBar posts it once, and it keeps going while the
   * service is playing.
   */
  private Runnable progressUpdater;

  /**
   * The handler, the blinker and the progress updater are built here because their runnables
   * capture this instance, and field initializers run before this body.
   */
  public Audio307362()
  {
    this.handler = new Handler();

    this.rotation = -1;

    this.themeColor = -1;

    // Toggles the current time text while playback is paused
    this.blinker = new BlinkController(new Runnable()
    {
      @Override
      public final void run()
      {
        if (Audio307362.this.currentTimeView != null)
        {
          // Each tick flips visibility, and INVISIBLE keeps the
          // layout space. blinkOn holds the next state.
          if (Audio307362.this.blinkOn)
            Audio307362.this.currentTimeView.setVisibility(View.VISIBLE);
          else {
            Audio307362.this.currentTimeView.setVisibility(View.INVISIBLE);
          }
          Audio307362.this.blinkOn = !Audio307362.this.blinkOn;
        }
      }
    });

    // While the service reports playing, this runnable reposts itself on the seek bar every 1000
    // ms, so a single post from updateSeekBar keeps the seek bar and the time label moving. Once
    // playback is no longer playing, the next run does not repost and the chain ends.
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (Audio307362.this.audioService != null) {
          if (Audio307362.this.seekBar != null) {
            // The service returns -1 when it has no position. In that case the label is reset to
            // "0:00" instead of being formatted.
            int position = Audio307362.this.audioService.getCurrentPosition();
            if (position != -1)
            {
              Audio307362.this.seekBar.setProgress(position);
              Audio307362.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
              Audio307362.this.seekBar.setProgress(position);
              Audio307362.this.setCurrentTimeText("0:00");
            }
            if (Audio307362.this.audioService.isPlaying())
              Audio307362.this.seekBar.postDelayed(Audio307362.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }

  /**
   * The pending fields are written first because the permission result and the dialog buttons
   * arrive later, and onRequestPermissionsResult reads the track index from pendingTrackIndex.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // When storage access is already granted, the sound is
    // set immediately below.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog is shown only when the platform asks for it, which typically follows
      // an earlier denial. Otherwise the system permission prompt is requested directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // The positive button requests the permission using the stored request code.
            // The negative button, and any other value, drop the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              // Reads pendingRequestCode rather than the parameter. The two match because the
              // field was set at the top of the method, unless another request replaced it while
              // the dialog was open.
              ActivityCompat.requestPermissions(Audio307362.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio307362.this.pendingRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio307362.this.pendingRequestCode = -1;
              Audio307362.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio307362.this.pendingRequestCode = -1;
            Audio307362.this.pendingTrackIndex = -1;
          }
        });
      else
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      // Returns with the pending fields still set. They are consumed and cleared by
      // onRequestPermissionsResult or cleared by the dialog's negative button and cancel listener.
      return;
    }
    // Each request code maps to its sound type. Other codes do nothing.
    switch (requestCode)
    {
    default:
      break;
    case 1:
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
    }

    // Cleared after a direct set, so a later onActivityResult for write settings cannot repeat the
    // request.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds. The
   * outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the playlist,
   * or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.LOAD", null, this, Audio307362_PlaylistManager.class);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307362_playlist.json");
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // Fills the track info fields from the stream's status data
  private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    // ShoutcastInfo.empty() is compared by identity, so only that exact shared object counts as no
    // data. For example, an item titled "Radio" whose song title is "Tune" becomes "Radio", two
    // line separators, then "Tune", and a blank song title leaves just "Radio".
    if (info != null && info != ShoutcastInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0)
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      else
        this.trackInfoTitle = item.title;
      // Builds five lines: online or offline depending on whether status is nonzero, current and
      // unique listeners, peak, max and bitrate. Each count is boxed to fill its string resource's
      // format arguments.
      this.trackInfoShoutcast = new StringBuilder()
        .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    // Artist, album and year are blanked because a stream carries none of them here.
    // onPrepareDialog then hides those three sections completely.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * May be called from a lookup callback, so the view work is posted to the handler. The task and
   * pending item are cleared first, which stops the progress dialog's cancel listener from acting
   * on a finished lookup.
   */
  void showShoutcastTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog(3) drops the managed progress dialog so it is not restored later. The
          // scroll position is reset to 0 before showDialog(2), whose onPrepareDialog scrolls to
          // trackInfoScrollY.
          Audio307362.this.removeDialog(3);
          Audio307362.this.fillShoutcastTrackInfo(item, info);
          Audio307362.this.trackInfoScrollY = 0;
          Audio307362.this.showingTrackInfo = true;
          Audio307362.this.showDialog(2);
          Audio307362.this.isDifferentFromLastHtml(item.uri);
        }
      });
  }

  /**
   * statusText is kept even when the view is missing, so it can be saved in instance state and
   * compared with the no_track string by the service receiver.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * Builds a playlist carrying only the id, source, modes and owner, and hands it to the manager
   * through the static setCurrentPlaylist before the intent starts. The intent passes the four
   * resource-array ids and asks for a save after expanding. The spinner stays until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307362_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = ("Audio307362/" + "playlist_790267_647135_307362");
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio307362_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307362_track_files);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307362_track_titles);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307362_track_descriptions);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307362_track_types);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307362_playlist.json");
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshButton();
  }

  /**
   * The first call creates the adapter. Later calls only hand the new playlist to the existing
   * adapter, so the list keeps its adapter and layout manager. The scroll position comes from the
   * "listIndex" that savePlaybackState stores.
   */
  private void refreshTrackList()
  {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio307362));
      }
      else
      {
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(this.playlist);
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      if ((this.needsInitialLoad) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play starts track 0 when the service is stopped, or paused on a different playlist.
        // If the service is paused on this same playlist it stays paused, and if it is playing it
        // is left alone.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(0);
        // Cleared whether or not playback started, so the initial auto-play is judged only once.
        this.needsInitialLoad = false;
      }
    }
  }

  /**
   * Reads the named preferences file that setRepeatMode writes, not the per-activity preferences
   * that savePlaybackState uses. A missing key gives OFF. The playlist and service fallbacks apply
   * only when no preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  /**
   * Mirrors loadRepeatMode under the "PLAYLIST_MODE" key, the same key that setShuffleMode writes.
   * A missing key gives SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible. The player state name and
   * current index are stored too when a playlist exists. commit writes synchronously, so the
   * values are on disk before onPause returns or before a refresh starts expanding.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds a playlist that isSameAs this screen's, whatever the playback
   * state. The controls use it to decide whether an action goes to the service or only moves the
   * local list cursor.
   */
  private boolean isPlayingPlaylistTrack()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * From API 23 on, writing system settings needs a per-app grant that can change at any time.
   * Below that level the permission is granted at install, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a voice phone.
   */
  private boolean isVoicePhone()
  {
    // A device that reports PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is not a voice phone.
    // That hides the ringtone menu entry and makes setAsSound refuse ringtones.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Swaps the refresh item's view for an indeterminate progress layout while the manager works. If
   * the menu has not been created yet, only the flag is set, and onCreateOptionsMenu shows the
   * spinner later.
   */
  private void showRefreshButton()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Restores the refresh item's normal icon by clearing its action view. The flag is cleared too,
   * so a menu created later does not bring the spinner back.
   */
  private void hideRefreshButton()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    this.startProgressWhenReady = false;
  }

  /**
   * Resets the bar and the time label to the start. The view is looked up lazily because onStop
   * nulls it.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Always looks the seek bar up again, since onStop nulls it. The bar is enabled only while the
   * service holds this playlist. Maximum, position and total time are taken from the service only
   * once it is prepared, and the progress chain starts if it is playing.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      if ((this.audioService != null) && (isPlayingPlaylistTrack()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          // Starts the once-a-second progressUpdater chain, which stops itself when playback ends.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Reinstalled on every call. Only one listener is kept by the bar, so the latest one
        // replaces the earlier.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The fromUser check keeps programmatic updates from the progress chain and the
            // broadcasts from being sent back to the service as seeks. Only drags by the user
            // seek, and only while the service is on this playlist.
            if ((fromUser) && (Audio307362.this.audioService != null)) {
              if (Audio307362.this.isPlayingPlaylistTrack())
                Audio307362.this.audioService.seekTo(progress);
              Audio307362.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Keeps the buttons in step with the service each time the bar is refreshed.
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
  }

  /**
   * Hands the current playlist to the manager through the static setter, then starts the SAVE
   * action. Completion comes back as PLAYLIST_SAVED, which the receiver ignores.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.action.SAVE", null, this, Audio307362_PlaylistManager.class);
    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307362_playlist.json");
    Audio307362_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * After stopping, the label is forced visible, because a blink can stop on its hidden phase.
   * When currentTimeView has not been looked up yet, nothing is stopped.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reads both modes from preferences rather than from the playlist, so the indicators show the
   * stored user choice.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * False without a bound cache service or with a null or empty URL. Otherwise it checks whether a
   * file exists at the path that the cache service gives for the URL.
   */
  private boolean isCachedFileAvailable(String url)
  {
    return (this.cacheService != null) && (url != null) && (url.length() > 0) && (new File(this.cacheService.getFilePath(url)).exists());
  }

  // Hands the given playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // When the service already holds a playlist object identical to this screen's, the index
        // logic below is skipped and only the player state is copied across.
        Playlist.refreshState();
        if (!servicePlaylist.isIdentical(this.playlist))
        {
          // A service playlist that is not the same list as the new one is left untouched, so
          // another screen's playback is never redirected.
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // If the service's current index no longer points at the item it is playing, the item is
          // searched for in the new playlist, first as an item and then by URI. For example, if
          // the playing item moved to row 2 after a reload, index becomes 2. No match gives -1,
          // which isValidIndex rejects.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's live state, so list rows and controls show what is
        // actually playing.
        newPlaylist.playerState = this.audioService.getState();
      }
      // The service takes the new playlist object with its start position reset.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Runs once the playback service binds. It takes the service from the binder, refreshes the seek
   * bar and blinking, then reconciles the two playlists and may auto-play track 0.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio307362.this.audioService = (AudioService)((AudioBinder)binder).serviceReference.get();
      Audio307362.this.serviceBound = true;
      Audio307362.this.updateSeekBar();
      if (Audio307362.this.audioService.getState() == AudioService.PlaybackState.Paused)
        Audio307362.this.startBlinking();
      if ((Audio307362.this.playlist != null) && (Audio307362.this.audioService != null))
      {
        Playlist servicePlaylist = Audio307362.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the service already plays this list, the screen adopts the service's playlist
          // object, so both share one instance with the service's order and current index.
          // Auto-play is turned off so that the adoption does not start a track.
          if (Audio307362.this.playlist.isSameAs(servicePlaylist))
          {
            Audio307362.this.playlist = servicePlaylist;
            Audio307362.this.audioService.startPosition = 0;
            Audio307362.this.audioService.setAutoPlay(false);
            // recyclerView is set in onCreate, but its adapter exists only after refreshTrackList
            // has run, so the null check covers a connection that arrives before the list is
            // built.
            TrackListAdapter adapter = (TrackListAdapter)Audio307362.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // A service with no playlist or an empty one receives this screen's list, without
          // auto-play.
          Audio307362.this.audioService.setPlaylist(Audio307362.this.playlist);
          Audio307362.this.audioService.startPosition = 0;
          Audio307362.this.audioService.setAutoPlay(false);
        }
        // The initial auto-play follows the same rule as refreshTrackList.
        if (Audio307362.this.needsInitialLoad)
        {
          if ((Audio307362.this.audioService.isStopped()) || ((Audio307362.this.audioService.isPaused()) && (!Audio307362.this.playlist.isSameAs(Audio307362.this.audioService.getPlaylist()))))
            Audio307362.this.playTrackAt(0);
          Audio307362.this.needsInitialLoad = false;
        }
      }
      // The indicators are refreshed last, after the playlist may have changed.
      Audio307362.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its reference until onDestroy.
      Audio307362.this.serviceBound = false;
    }
  };
  /**
   * Each connection switches the cache service to this screen's own cache file first, then starts
   * a CacheSyncTask. The switch must come first so the task reads this screen's entries. The task
   * reconciles cache states with disk and with playback.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio307362.this.cacheService = (AudioCacheService)((AudioBinder)binder).serviceReference.get();
      Audio307362.this.cacheBound = true;
      Audio307362.this.cacheService.switchCache("Audio307362_cache.dat");
      Audio307362.this.cacheTask = new CacheSyncTask();
      Audio307362.this.cacheTask.activity = Audio307362.this;
      Audio307362.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio307362.this.cacheBound = false;
      Audio307362.this.pendingLoad = null;
    }
  };


  /**
   * soundType is a RingtoneManager type (ringtone, notification or alarm), the same values
   * getSoundTypeName accepts. Each check that fails shows a toast. The checks are: external
   * storage mounted, playlist present, valid index, not a live stream, and a voice phone for
   * ringtones. Only when all pass does the work go to SetRingtoneService.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
      if ("mounted".equals(Environment.getExternalStorageState())) {
      if(playlist != null)
      {
          AudioItem item = null;
          if(playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
          if(item != null)
          {
          // Live-stream items are refused with a toast that names the sound type. Only a non-voice
          // device asking for a ringtone gets the Wi-Fi message.
          if(item.type.isLiveStream())
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                getSoundTypeName(soundType)
          }), Toast.LENGTH_LONG).show();
          else if(!isVoicePhone() && soundType == RingtoneManager.TYPE_RINGTONE)
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
          // The service receives the item itself, the playlist folder and the sound type.
          // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR actions.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          }
          } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
         getSoundTypeName(soundType)
        }), Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Sets the mode on this screen's playlist and on the service's playlist, because they can be
   * separate objects. The choice is stored under "PLAYLIST_MODE" and the indicator is updated. The
   * message is shown only when it is non-empty, so the menu items pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if(playlist != null)
    {
        playlist.shuffleMode = shuffleMode;
        if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if(audioService != null)
    servicePlaylist = audioService.getPlaylist();
    if(servicePlaylist != null)
    {
        servicePlaylist.shuffleMode = shuffleMode;
        // The service's list is shuffled only when its order differs from the freshly shuffled
        // local list, or when there is no local list. When both names refer to the same object,
        // the order already matches, so it is not reshuffled into a second order.
        if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
    if(preferences != null)
    {
       SharedPreferences.Editor editor = preferences.edit();
       if(editor != null) {
      editor.putString("PLAYLIST_MODE", shuffleMode.name());
      editor.commit();
      }
    }
    if(message != null && message.length() > 0)
    showToast(message);
  }

  /**
   * Pushes the mode to the service and the playlist, then stores it under "REPEAT_MODE", which
   * loadRepeatMode reads back. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if(audioService != null)
    audioService.setRepeatMode(repeatMode);
    if(playlist != null)
    playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", Context.MODE_PRIVATE);
    if(preferences != null)
    {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
        }
    }
    if(message != null && message.length() > 0)
    showToast(message);
  }

  /**
   * Sequential and any other mode get the plain shuffle icon in the inactive tint. SHUFFLE only
   * changes the tint to the accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null)
       switch(shuffleMode) {
       case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
              break;
        case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
              break;
        default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

  /**
   * OFF and any unknown mode show the plain repeat icon in the inactive tint. ONE_TRACK switches
   * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null)
        switch(repeatMode) {
                default:
                case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
                case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
                case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
           }
    }

  /**
   * One click listener serves both buttons and tells them apart by the which argument. The cancel
   * listener covers back presses and taps outside the dialog.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
      builder.create().show();
  }

  /**
   * At most one of play and pause is visible. Pause shows only when playing and the service is on
   * this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingPlaylistTrack();
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
    {
        if(showPause)
        playButton.setVisibility(View.GONE);
        else
        playButton.setVisibility(View.VISIBLE);
    }
    if(pauseButton == null)
    pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
    {
        if(showPause)
        pauseButton.setVisibility(View.VISIBLE);
        else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A null URL counts as not different, so no metadata fetch starts for it. Matching lastBadHtml
   * skips the fetch in onPrepareDialog and shows empty stream info instead.
   */
  private boolean isDifferentFromLastHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text)
  {
      if(text != null && text.length() > 0)
      {
          if(toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          if(toast != null)
          {
              toast.setText(text);
              toast.show();
          }
      }
  }

  /**
   * A color of -1 means the toolbar theme's text color, when the theme attribute resolves.
   * Otherwise the previous accentColor is kept. tintColor is the theme's inactive variant of the
   * accent, or the accent itself when no toolbar theme resolves. The buttons and the texts get
   * accentColor, and the shuffle and repeat indicators get tintColor.
   */
  private void applyToolbarColors(int color)
  {
      if(color == -1)
      {
          int accentThemeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
          if(accentThemeId != 0)
          accentColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, accentThemeId));
      } else
      {
          accentColor = color;
      }
      tintColor = accentColor;
      int tintThemeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
      if(tintThemeId != 0)
      {
          tintColor = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, tintThemeId), accentColor);
      }
      ImageView playIcon = (ImageView)findViewById(R.id.play);
      if(playIcon != null)
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
      if(pauseIcon != null)
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      TextView trackTitleText = (TextView)findViewById(R.id.track_title);
      if(trackTitleText != null)
      trackTitleText.setTextColor(accentColor);
      TextView currentTimeText = (TextView)findViewById(R.id.time_current);
      if(currentTimeText != null)
      currentTimeText.setTextColor(accentColor);
      ImageView prevIcon = (ImageView)findViewById(R.id.prev);
      if(prevIcon != null)
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView nextIcon = (ImageView)findViewById(R.id.next);
      if(nextIcon != null)
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
      if(shuffleIcon != null)
      shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if(repeatIcon != null)
      repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      TextView totalTimeText = (TextView)findViewById(R.id.time_total);
      if(totalTimeText != null)
      totalTimeText.setTextColor(accentColor);
  }

  /**
   * Both setters look their view up only once and keep it. The current-time view is the one that
   * the blinker toggles.
   */
  private void setCurrentTimeText(String text) {
       if(currentTimeView == null)
       currentTimeView = (TextView)findViewById(R.id.time_current);
       if(currentTimeView != null)
       currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
       if(totalTimeView == null)
       totalTimeView = (TextView)findViewById(R.id.time_total);
       if(totalTimeView != null)
       totalTimeView.setText(text);
  }

  /**
   * The playlist index is set before the item is fetched, so the service receives a playlist
   * already pointing at the chosen track. The item comes from the adapter at the same position.
   * Without an item or a service nothing is sent.
   */
  private void playTrackAt(int position) {
  if(playlist != null)
  playlist.setCurrentIndex(position);
  TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
  AudioItem item = null;
      if(adapter != null)
      item = adapter.getItem(position);
      if(item != null && audioService != null)
      {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          // The play intent carries the index. trackTitleView is cleared so the next setTrackTitle
          // looks the view up again. When the service is not bound yet, the same play intent is
          // used to bind it, and otherwise the seek bar is refreshed at once.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", position);
          startService(intent);
          trackTitleView = null;
          if(!serviceBound) {
              bindRequested = true;
              bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
          } else {
              updateSeekBar();
          }
      }
  }

  /**
   * Throws IllegalArgumentException for anything but the three RingtoneManager types used here.
   */
  private String getSoundTypeName(int soundType) {
  String name;
      switch(soundType)
      {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return name;
  }

  /**
   * Always returns "audio_event".
   */
  private static String getAnalyticsEventName() {
      return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio307362_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The candidate parent screens come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Each button id maps to one action, and null views are ignored. Play, pause and stop are sent
   * to the service as start intents, so the service handles them even if the screen goes away.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // Starts the play action at the playlist's current index, or at 0 without a playlist,
          // with player type 0.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // When the service plays this list, the service moves to the previous track. Otherwise
        // only the local cursor moves and the rows are redrawn to show it. The same pattern holds
        // for next.
        if (isPlayingPlaylistTrack())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylistTrack())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Flips the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
        // with a toast either way.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles the stored mode: OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
        // toast naming the new mode.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode)
        {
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
     * The item id carries the track position and the group id the action, matching the groups
     * added in onCreateTrackContextMenu. Items with id -1 and unknown groups go to the superclass.
     * Every known group returns true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int position = menuItem.getItemId();
        if(position == -1)
        return super.onContextItemSelected(menuItem);
        switch(menuItem.getGroupId()) {
                case 1:
                    // The sound groups first need the write-settings grant. When it is missing,
                    // the settings screen flow runs, and onActivityResult continues into the
                    // storage step.
                    if(ringtonesAreEnabled)
                    if(canWriteSettings())
                    setRingtoneWithPermission(1, position);
                    else
                    requestWriteSettingsPermission(1, position);
                    break;
                case 2:
                    if(notificationSoundsAreEnabled)
                    if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    else
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
                    break;
                case 3:
                    if(alarmSoundsAreEnabled)
                    if(canWriteSettings())
                    setRingtoneWithPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position);
                    else
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, position);
                    break;
                case 4:
                    if(shareEnabled)
                    {
                        Intent intent;
                        if(playlist != null)
                        {
                            item = playlist.getItem(position);
                            if(item != null)
                            {
                                // buildTrackTitle wraps the track text in the listening_to
                                // resource. The ListeningText fallback applies only when that
                                // result is empty.
                                String text = buildTrackTitle(item);
                                if(text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                ListeningText.getText(this, themeColor)
                                });
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if(intent != null)
                        startActivity(intent);
                    }
                    break;
                case 6:
                    if(playlist != null)
                    {
                        item = playlist.getItem(position);
                        if(item != null)
                        {
                            item.type.isLiveStream();
                            // Only records the item. showDialog(3) calls onPrepareDialog, which
                            // picks the lookup type and starts it.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(playlist != null) {
                    item = playlist.getItem(position);
                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly, otherwise a DOWNLOAD intent is started on the cache
                    // service. Group 11 passes true in the last download argument and in AUTOPLAY,
                    // while group 12 passes false in both.
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                    if(cacheService != null)
                    {
                    cacheService.download(item.uri, false, true);
                    } else {
                    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item.uri);
                    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", true);
                    startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } } break;
                case 12:
                    if(playlist != null) {
                    item = playlist.getItem(position);
                    if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                    if(cacheService != null)
                    cacheService.download(item.uri, false, false);
                    else {
                    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item.uri);
                    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
                    startService(intent);
                    } } break;
                case 13:
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if(playlist != null && cacheService != null) {
                    item = playlist.getItem(position);
                    if(item != null)
                    cacheService.cancelDownload(item.uri);
                    } break;
                case 14:
                    // Plays the row at once through playTrackAt, which also binds the service when
                    // needed.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and position is its
                    // current track.
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    } break;
                case 17:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    } break;
                case 18:
                    if(audioService != null && playlist != null) {
                    boolean positionReset;
                    // The player seeks to 0 only when position is the service's current track. The cached
                    // progress for that URL is reset whenever a cache service is bound. The list
                    // is redrawn only if one of these happened.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                    cacheService.setProgress(playlist.getUri(position), 0);
                    positionReset = true;
                    } else if(cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    positionReset = true;
                    } else {
                    positionReset = false;
                    }
                    if(positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    adapter.notifyDataSetChanged();
                    }
                    } break;
                case 19:
                    if(playlist != null) {
                    item = playlist.getItem(position);
                    if(item != null)
                    if(cacheService != null)
                    {
                    // A bound cache service deletes the cached file directly. Otherwise a DELETE
                    // intent carrying the URI is started on the cache service.
                    cacheService.deleteCachedFile(item.uri);
                    } else {
                    Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", item.uri);
                    startService(intent);
                } } break;
                default:
                return super.onContextItemSelected(menuItem);
      }
      return true;
    }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      // Inflates the controls stub, wires the buttons, restores saved fields, chooses how the
      // playlist is obtained, and sets the volume stream, the ad banner, the rotation and the
      // colors.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio307362_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null)
      {
          stub.setLayoutResource(R.layout.music_controls);
          // The inflated views keep their own ids from the layout.
          stub.setInflatedId(View.NO_ID);
          View view = stub.inflate();
          if(view == null)
          stub.setVisibility(View.GONE);
      }
      if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      playButton.setOnClickListener(this);
      if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if(prevButton != null)
      prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if(nextButton != null)
      nextButton.setOnClickListener(this);
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null)
      shuffleButton.setOnClickListener(this);
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatButton != null)
      repeatButton.setOnClickListener(this);
      // The recycler is expected in the layout, and the code uses it without a null check. A fixed
      // size lets the list skip relayout when row contents change.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if(themeColor == -1)
        themeColor = ListeningText.getDefaultId(this);
      boolean restoringTrackInfo = false;
      if(savedInstanceState != null)
      {
          showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          // These keys must match the ones onSaveInstanceState writes, including "LastBad7Html".
          lastBadHtml = savedInstanceState.getString("LastBad7Html");
          pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
          // A pending lookup means the track-info dialog is being restored, so the playlist load
          // below uses max age 0.
          if(pendingTrackInfoItem != null)
          restoringTrackInfo = true;
          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
          statusText = savedInstanceState.getString("StatusText");
          if(statusText != null)
          setTrackTitle(statusText);
          startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      boolean freshStart = false;
      if(savedInstanceState == null)
      freshStart = true;
      // Only a start without saved state allows the first auto-play.
      needsInitialLoad = freshStart;
      // Unless the manager is loading or expanding, an expandable playlist loads asynchronously. Any
      // other playlist is built at once from the resource arrays.
      if(!Audio307362_PlaylistManager.isLoading(this))
      {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio307362_track_types, R.array.Audio307362_track_files);
          if(playlistExpandable)
          {
              needRefreshAction = true;
              // 86400000 ms is 24 hours. It is the same max age onRestart
              // passes to loadPlaylist.
              long maxAge = 86400000L;
              if(showingTrackInfo || restoringTrackInfo)
              maxAge = 0L;
              loadPlaylist(maxAge);
          } else
          {
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
              builder.id = "Audio307362/playlist_790267_647135_307362";
              builder.fromResources(this, R.array.Audio307362_track_files, R.array.Audio307362_track_titles, R.array.Audio307362_track_descriptions, R.array.Audio307362_track_types);
              builder.source = Playlist.PlaylistSource.AUTOMATIC;
              builder.shuffleMode = loadShuffleMode();
              builder.repeatMode = loadRepeatMode();
              builder.ownerClassName = getClass().getName();
              playlist = builder.build();
              refreshTrackList();
          }
      } else
      {
          // While the manager is busy, a fresh start still works out whether the list is
          // expandable. A recreated screen keeps the value restored from the bundle. Results come
          // through PlaylistManagerReceiver once onStart registers it.
          if(savedInstanceState == null)
          {
              playlistExpandable = Playlist.isExpandable(this, R.array.Audio307362_track_types, R.array.Audio307362_track_files);
              needRefreshAction = playlistExpandable;
          }
          // If the manager is expanding, the spinner is requested now. It is deferred through
          // startProgressWhenReady until the menu exists.
          if(Audio307362_PlaylistManager.isExpanding(this))
          showRefreshButton();
      }
      // The volume keys adjust media volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      // The default display's rotation is read once at creation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
      rotation = display.getRotation();
      // Starts with theme colors. onToolbarSwatchReady can later call applyToolbarColors again
      // with a swatch text color.
      applyToolbarColors(-1);
  }

  /**
   * These are managed dialogs: each id is created once and then prepared in onPrepareDialog every
   * time it is shown. removeDialog(3) throws the progress dialog away, so every lookup gets a
   * fresh one. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      // Inflated without a parent because the view becomes the dialog's content. It is kept in
      // trackInfoView for onPrepareDialog and onSaveInstanceState.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialoginterface, int which)
        {
          // Both the OK button and cancelling clear the flag, so a later save and restore does not
          // bring the dialog back.
          Audio307362.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialoginterface)
        {
          Audio307362.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the running lookup and clears it, then removes the dialog. If no task is
      // set, nothing happens.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialoginterface)
        {
          if (Audio307362.this.trackInfoTask != null)
          {
            Audio307362.this.trackInfoTask.cancel(true);
            Audio307362.this.trackInfoTask = null;
            Audio307362.this.pendingTrackInfoItem = null;
            Audio307362.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * The share action is forced into the toolbar with its icon when sharing is enabled, and removed
   * otherwise. The refresh item is kept only for expandable playlists, and the spinner is shown
   * now if it was requested earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.optionsShareEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        showRefreshButton();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    // Any running lookup is cancelled and the service reference dropped. Unbinding and
    // unregistering already happened in onStop.
    super.onDestroy();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      // This item always shows the no_current_track toast and counts as handled.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // Saves the scroll position first, because the expanded list arrives later and
      // refreshTrackList restores from it.
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // Without a playlist the repeat items are left unhandled and fall through to the superclass.
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String shareText = "";
      // A prepared service supplies its now-playing text, unless that text is the no_track
      // placeholder, plus the item's URI for web items. For example, with title "Song" and a web
      // item, the share text is listening_to filled with "Song", then a space, then the item's
      // URI.
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, title);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isWebUrl()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        // Without a prepared service, the playlist's current item is used through buildTrackTitle.
        shareText = buildTrackTitle(this.playlist.getCurrentItem());
      }
      // An empty result falls back to the ListeningText default, so the share sheet never gets
      // blank text.
      String text = shareText.length() == 0 ? getString(R.string.listening_to, ListeningText.getText(this, this.themeColor)) : shareText;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // Anything not handled here goes on to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position each time the screen loses focus.
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 fills each section from the trackInfo fields each time it shows. Dialog 3 starts
    // the lookup for pendingTrackInfoItem.
    if (id == 2)
    {
      // Filled only while showingTrackInfo is true and the view was inflated. A missing title
      // falls back to track_has_no_title.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // A section whose value is null or empty is hidden in full: heading, line and text.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is restored only when the description section is shown, since that is the
            // part that holds the long text.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the scroll position once the layout is done
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio307362.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        // A live stream fetches server metadata unless its URL matches lastBadHtml. On a match,
        // stream info is shown at once with empty data, which gives the item title and no status
        // section.
        if (item.type.isLiveStream())
        {
          if (isDifferentFromLastHtml(item.uri))
          {
            this.pendingTrackInfoItem = item;
            // The task is kept in trackInfoTask so the progress dialog's cancel listener and
            // onDestroy can stop it.
            MetadataTask shoutcastTask = new MetadataTask(new Audio307362DownloadCallback(this, item));
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
          }
          else
          {
            showShoutcastTrackInfo(item, ShoutcastInfo.empty());
          }
        }
        else
        {
          this.pendingTrackInfoItem = item;
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(new Audio307362TrackInfoCallback(this, item));
            this.trackInfoTask = assetTask;
            try
            {
              String url = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // The asset path joins the playlist folder and the URI. For example, folder "audio"
              // and URI "a.mp3" give "audio/a.mp3", and a null or empty folder leaves "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the lookup state is cleared and the update runnable
              // for the item is posted instead of starting a task.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;
              if (this.handler != null)
                this.handler.post(new Audio307362UpdateRunnable(this, item));
            }
          }
          else
          {
            // Any other item is looked up through its URI.
            UrlInfoTask urlTask = new UrlInfoTask(new Audio307362TrackInfoCallback(this, item));
            this.trackInfoTask = urlTask;
            urlTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        // With no pending item, for example after a restore that lost it, the error runnable is
        // posted.
        this.handler.post(new Audio307362ErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes, so the menu follows preference changes
   * made by the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int id;
        switch (repeatMode)
        {
        case OFF:
          id = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        default:
          id = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Grants map request codes to sound types as in setRingtoneWithPermission. An empty
   * grantResults array means the request was cancelled, and nothing is set.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared after every result, including codes handled by the superclass and denials.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    // Only expandable playlists reload on return. Manager status EXPANDED expands again and SAVED
    // loads the file with a 24-hour max age. Any other status leaves the list as it is.
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio307362_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the framework is keeping an instance across a configuration change. onPause
    // clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The pending item is saved only while a lookup runs, so onCreate knows to restore it.
    if (this.pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the dialog shows. Otherwise the key is not written, and
    // onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The default play mode is read again from preferences at each start.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds only when no bind is done or pending. The bind uses the service's START action with
    // player type 0.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter serviceFilter;
    IntentFilter ringtoneFilter;
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so each start registers a receiver once.
    if (this.audioServiceReceiver == null)
    {
      serviceFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR");
      serviceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, serviceFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      ringtoneFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    IntentFilter playlistFilter;
    if (this.playlistReceiver == null)
    {
      playlistFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, playlistFilter);
    }
    // Binds the cache service
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    // Usually runs before the service connects, so the seek bar is disabled until
    // onServiceConnected calls this again.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Audio307362_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if ((this.serviceBound) || (this.bindRequested))
    {
      // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
      // both flags so onStart binds again.
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cache service is bound on every start, so it is unbound unconditionally here.
    unbindService(this.cacheConnection);
    this.cacheBound = false;
    this.cacheService = null;
    // The cached views are dropped so they are looked up again after a restart. The spinner is
    // hidden because the menu may be rebuilt.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshButton();
  }

  /**
   * A swatch of -1 leaves the controls' background as is. textColor goes to applyToolbarColors, where -1
   * means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    // -1 leaves the controls' background as is; any other swatch color is stored and painted
    // behind the control layout.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Keeps the request pending while the user is away in system settings. The positive button opens
   * the write-settings screen for this package, and onActivityResult picks the request up again.
   * The negative button and cancelling drop it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch(which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
        }
    }
    , new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
    });
  }

  /**
   * A non-empty title gets the non-empty details in brackets, separated by commas. For example,
   * title "Song" with artist "Art" and album "Alb" but no year gives "Song (Art, Alb)". Web items
   * then get a space and their URI. A missing title falls back to the URI, or to empty text. The
   * result is always wrapped in listening_to.
   */
  private String buildTrackTitle(AudioItem item)
  {
    String title;
      if(item != null)
      {
          title = item.title;
          if(title != null && title.length() > 0)
          {
              String artist = item.artist;
              String album = item.album;
              String year = item.year;
              boolean hasArtist = artist != null && artist.length() > 0;
              boolean hasAlbum = album != null && album.length() > 0;
              boolean hasYear = year != null && year.length() > 0;
              if(hasArtist || hasAlbum || hasYear)
              {
                  String withDetails = title + " (";
                  if(hasArtist)
                  {
                      withDetails = withDetails + artist;
                      if(hasAlbum)
                      withDetails = withDetails + ", " + album;
                      if(hasYear)
                      withDetails = withDetails + ", " + year;
                  } else
                  if(hasAlbum)
                  {
                      withDetails = withDetails + album;
                      if(hasYear)
                      withDetails = withDetails + ", " + year;
                  } else
                  if(hasYear)
                  withDetails = withDetails + year;
                  title = withDetails + ")";
              }
              if(item.isWebUrl())
              {
                  if(title.length() > 0)
                  title = title + " ";
                  title = title + item.uri;
              }
          } else
          {
              String uri = item.uri;
              if(uri != null && uri.length() > 0)
              title = item.uri;
              else
              title = "";
          }
      } else
      {
          title = "";
      }
      return getString(R.string.listening_to, new Object[] {
            title
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
     // After the settings screen returns, a granted write-settings permission resumes the pending
     // request through the storage permission step. A refusal drops the request.
     if(requestCode == REQUEST_WRITE_SETTINGS)
     {
        if(canWriteSettings())
        {
            if(pendingRequestCode != -1 && pendingTrackIndex != -1)
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        } else
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
     }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Group ids match the handlers in onContextItemSelected, and every item id is the row position.
   * Nothing is added for an invalid position. Without an item, only the sound and share entries
   * appear, under a generic header.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if(playlist != null && playlist.isValidIndex(position))
    {
        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on voice phones.
        if(ringtonesAreEnabled && isVoicePhone())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationSoundsAreEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmSoundsAreEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
        // The offline cache and playback groups are offered where their handlers act.
        if(item != null)
        {
            boolean cached = cacheService != null && cacheService.isCached(item.uri);
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Download entries appear only for downloadable, non-live items that are not cached.
            // An item that is still downloading gets a cancel entry instead.
            if(item.isDownloadable() && !item.type.isLiveStream() && !cached)
            if(cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play_now);
            menu.add(15, position, 0, R.string.audio_context_menu_play_next);
            // Pause and stop appear only for the track the service is currently on in this
            // playlist.
            if(current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Because && binds tighter than ||, reset-position appears for the current track, or
            // whenever both services are bound.
            if(current || audioService != null && cacheService != null)
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            if(cached)
            menu.add(19, position, 0, R.string.audio_context_menu_clear_cache);
        }
    }
  }

  @Override
  public final void onTrackClick(int position)
  {
      // Negative positions, such as -1, are ignored.
      if(position >= 0)
      {
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      }
  }

    /**
     * Runs in the background with the activity handed in before execute. It walks the playlist,
     * corrects the cache service's entries and returns whether any changed, so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio307362 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed;
            if(activity.playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean canDownload = NetworkChecker.canAutoDownload();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A placeholder when the service is on another playlist. Every use of the
                    // match is also guarded by samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, which onStop does.
                    for(int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A playable entry is marked unplayable unless storage is available and
                                // its file is still on disk.
                                if(cacheItem.playable && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.cacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                                // Queued entries start downloading when auto-download is allowed,
                                // for downloadable non-live items. Otherwise entries still marked
                                // PLAYING or STREAMING are set to STOPPED unless they are the
                                // service's current track on this playlist.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri, false, false);
                                } else
                                if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the live state. For example, a track
                            // being played from the network is set to STREAMING and a paused one
                            // to PAUSED. A stopped track is left unchanged.
                            if(samePlaylist && isCurrent)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a bound player, only the playable-entry check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).playable && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setPlayable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A cancelled task or an unchanged result leaves the list alone.
        if(!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
        adapter.notifyDataSetChanged();
        }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if(isPlayingPlaylistTrack())
          {
          if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
          intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
          // The state extra holds a PlaybackState name, and valueOf turns it back into the
          // constant.
          switch(AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button and rewinds the bar and the label
          // to "0:00".
          case Preparing:
                  if(audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if(seekBar != null)
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
          // Stopped resets the bar and shows play. The title is cleared unless it is already the
          // no_track text.
          case Stopped:
                   resetSeekBar();
                   updatePlayPauseButtons(false);
                   stopBlinking();
                   if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                   setTrackTitle("");
                   break;
          case Playing:
                   // Playing refreshes the seek bar, which restarts the progress chain, shows
                   // pause and stops blinking. Paused shows play and starts blinking.
                   updateSeekBar();
                   updatePlayPauseButtons(true);
                   stopBlinking();
                   break;
          case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
          default:
                  break;
          }
          // The rows are redrawn after any state change so each row's playback status matches.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
          adapter.notifyDataSetChanged();
         } else
          if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED".equals(action))
           {
          if(seekBar != null)
          {
          // The position extra defaults to 0 when it is missing.
          int position = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
           }
            } else
          if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
          String text = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT");
           // Empty text becomes no_track. While the service is stopped and the title is not
           // already no_track, the title is blanked instead.
           if(text == null || text.length() == 0)
           text = getString(R.string.no_track);
           else
           if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
           text = "";
           setTrackTitle(text);
            } else
           if(!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED".equals(action) && "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR".equals(action))
          {
          // The error message replaces the title. TRACK_CHANGED and PLAYLIST-unrelated actions
          // reach no branch.
          String message = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
          if(message != null)
          setTrackTitle(message);
               }
          }
           }
      }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Installs the manager's playlist on LOADED and EXPANDED, falls back to expanding on
     * NOT_LOADED, and hides the spinner when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. It is true when the service
                // exists and has no playlist, or holds one that isSameAs the old list.
                boolean handToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio307362_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                playlist = loaded;
                // The stored modes override whatever the loaded file carried, so the user's latest
                // choice wins.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshTrackList();
                updateModeIndicators();
                // After a load the list is saved again. The expand branch does not save, because
                // the expand request asked for a save after expanding.
                savePlaylist();
                if(handToService)
                {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                }
                updateSeekBar();
                // Blinking resumes if the service is paused on this list.
                if(audioService != null && isPlayingPlaylistTrack() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
                }
            } else
            if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            expandPlaylist();
            else
            if("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean handToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio307362_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                playlist = loaded;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshTrackList();
                updateModeIndicators();
                if(handToService)
                {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                }
                }
                // The spinner is hidden even when no playlist arrived.
                hideRefreshButton();
            } else
            if(!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307362.PlaylistManager.broadcast.ERROR".equals(action))
            {
                    // Only the ERROR_EXPANDING status hides the spinner. Other statuses, and a
                    // missing status, change nothing.
                    String status = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS");
                    if(status != null)
                    switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
                    }
            }
        }
    }

}
