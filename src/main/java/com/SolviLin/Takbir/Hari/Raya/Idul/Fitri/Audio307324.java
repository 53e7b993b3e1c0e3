/*
 * An Android activity that lists the audio tracks of one playlist and drives a bound playback
 * service and a bound cache service. The playlist is built either directly from resource arrays in
 * onCreate, or by the playlist manager service, which hands the finished list over through a
 * static getter and announces it with broadcasts that PlaylistManagerReceiver turns into UI and
 * service updates. Playback commands go to the service as intents, and its state comes back as
 * broadcasts that AudioServiceReceiver applies to the controls. Shuffle and repeat choices live in
 * one shared-preferences file that getShuffleMode and getRepeatMode read back. onStart binds both
 * services and registers the receivers, and onStop undoes each step. Setting a track as ringtone,
 * notification or alarm runs a permission chain that keeps its progress in
 * pendingPermissionRequest and pendingRingtoneType.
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

/**
 * Serves as the click listener for the playback controls and as the adapter's listener for track
 * taps and per-row context menus, so all user input on the list arrives in this one class.
 */
public class Audio307324 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	/**
	 * Dialog ids passed to showDialog, and switched on in onCreateDialog and onPrepareDialog; they
	 * share no namespace with the permission request codes below, so equal numbers do not clash.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Permission request codes; ensureWritePermission and onRequestPermissionsResult each map them
	 * to the RingtoneManager type to set.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the ringtone
	 * chain when it returns with this code.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS_INTENT_REQUEST = 50;

	private static boolean initialState = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver; 
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide when a stopped player
	 * clears the title.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it, and
	 * onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is open; OK or cancel clears it, and onCreate uses it to
	 * choose the playlist load's maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means no category chosen yet; onCreate replaces it with ListeningText's default id, which
	 * the share fallback text then uses.
	 */
	int listeningCategory = -1;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
	 * is wanted; the spinner methods test it before touching the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * once the item is available.
	 */
	private boolean progressWhenReady;
	/**
	 * The pending ringtone request code and its track position; -1 in either means no request is
	 * in progress, and every path that ends or declines the chain resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRingtoneType = -1;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * selects the load, save and refresh behaviour in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a create without saved state; the first time both a playlist and the service
	 * exist, track 0 may start, and the flag is then cleared so a rotation never starts playback
	 * again.
	 */
	private boolean startPending;
	private boolean configChangePending;
	private int displayRotation = -1;
	
	private PlayMode playerType = PlayMode.STREAM;
	
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is running, and it is saved in
	 * the instance state so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Volatile, so a read on any thread sees the latest value written; isDifferentFromLastBadHtml
	 * compares track uris against it before starting a metadata fetch.
	 */
	volatile String lastBadHtml;
	
	private CacheQueryTask pendingLoader;
	
	/**
	 * Colour state: accentColor tints active controls and defaultTint inactive indicators;
	 * applyControlColors recomputes both from the theme or the toolbar swatch.
	 */
	private int toolbarColor;
	private int accentColor = 0xdfffffff;
	private int defaultTint = 0xdfffffff;
	
	/**
	 * The running track info task; cancelling the progress dialog or destroying the activity
	 * cancels it and drops the reference.
	 */
	TrackInfoTask trackInfoTask;
	
    private AudioService audioService;     
    private AudioCacheService cacheService;     
    /**
     * serviceStartRequested is set before bindService returns, so a second onStart cannot bind
     * again before onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache entries with playback; onStop cancels it.
     */
    private CacheStateTask cacheStateTask; 

	/**
	 * Feature switches, all on here; they gate which context menu entries are added and handled
	 * and whether the share action stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR".equals(action);
	    	}
	    }
	}
	
	/**
	 * Reacts to the playlist manager's broadcasts: a loaded or expanded list is adopted from the
	 * manager's static getter and pushed to the service, a list that failed to load is rebuilt by
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is evaluated before playlist is replaced, because afterwards isSameAs would
				// compare against the new list. A service with no playlist counts as playing this
				// list, so it adopts the new one.
				boolean wasPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio307324.this.playlist));
				// The modes come from the preferences file, so the user's last choice overrides
				// whatever the incoming list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Null means the manager has no list to hand over, and the broadcast then changes
				// nothing.
				Playlist newPlaylist = Audio307324_PlaylistManager.getCurrentPlaylist(); 
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList, so refreshList's startPending check already sees
					// the service holding the new list when it was playing this one.
					syncPlaybackPlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Only the LOADED branch writes the list back through the manager; the
					// EXPANDED branch omits this step.
					savePlaylist();
					
					// Uses the flag captured before the swap, so a service playing some other list
					// is left untouched.
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist); 
						audioService.startPosition = 0;
					}
					
					updateProgressBar();
					// A paused service on this list shows the blinking time again, since the
					// freshly adopted list carries no blink state.
					if (audioService != null && isPlayingCurrentPlaylist() && 
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded from the saved file is rebuilt from the resource
				// arrays, which also shows the spinner.
				expandPlaylist();
			} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio307324.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio307324_PlaylistManager.getCurrentPlaylist();  
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaybackPlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist); 
						audioService.startPosition = 0;
					}
				} 
				// The spinner is hidden whether or not the manager returned a list.
				hideRefreshAction();
			} else if (!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; valueOf throws
				// IllegalArgumentException on any string that is not one, and a missing extra
				// skips the switch.
				String status = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.STATUS");
				PlaylistStatus statusValue = null;
				if (status != null) {
					statusValue = PlaylistStatus.valueOf(status);
				}
				if (statusValue != null) {
					switch (statusValue) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/** Hands a freshly loaded playlist to the playback service, keeping the current track if it is the same list. */
	private void syncPlaybackPlaylist(Playlist newPlaylist) {
		// Without a bound service or a new list there is nothing to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist playbackPlaylist = audioService.getPlaylist();
			if (playbackPlaylist != null) {
				Playlist.refreshState();
				// When the service already holds this very object, its current index is correct
				// and only the player state is copied below.
				if (!playbackPlaylist.isIdentical(playlist)) {
					// The service is on an unrelated list, so it keeps playing that list and is
					// not given this one.
					if (!playbackPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index may not point at the item really playing, for
					// example -1; the item is then found in the new list by equality first and by
					// uri second, so a track at index 3 that moved to index 4 stays current.
					int currentIndex = playbackPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that was not found, -1, leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so later saves and list rows reflect what
				// the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private final Handler handler = new Handler();
    /**
     * Visibility the blink runnable applies on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible; it is started while
     * playback is paused and stopped, with the label forced visible, on Preparing, Playing and
     * Stopped.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			} 
		}
	});

	/**
	 * Shuffle keeps the current drawable and takes the accent tint; every other mode resets the
	 * icon and uses the inactive tint. A missing view is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
	        switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the accent tint and
	 * OFF the inactive tint, so the icon plus colour shows all three modes.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = ((ImageView)findViewById(R.id.indicator_repeat));
		if (imageView != null) {
	        switch (repeatMode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtil.resolveColor(Audio307324.this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The mode is applied to the shown list and to the service's list, then persisted under
	 * PLAYLIST_MODE. The service's list is shuffled separately unless hasSameOrder reports it
	 * matches the shown list. A null or empty toast text shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Shuffling reorders the shown list itself, so the rows redraw in the new order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playbackPlaylist != null) {
			playbackPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!playbackPlaylist.hasSameOrder(playlist)) {
						playbackPlaylist.shuffle();
					}
				} else {
					playbackPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The same private preferences file that getShuffleMode and getRepeatMode read, so the
		// choice survives restarts and overrides modes carried by loaded lists.
		SharedPreferences prefs = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", 0);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	        	// commit writes synchronously before the toast is shown.
	        	editor.commit();
	        }
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Unlike shuffle, repeat goes through the service's setRepeatMode rather than straight onto
	 * its list, and is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", 0);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
	        }
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Creates the shared toast on first use, then only rewrites its text, so rapid toggles of
	 * shuffle or repeat replace the message on screen.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * OK and Cancel share one listener that branches on which button was pressed; dismissing by
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio307324.this)
		.setMessage(message)
    	.setPositiveButton(android.R.string.ok, listener)
    	.setNegativeButton(android.R.string.cancel, listener)
    	.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the request first, because the rationale dialog and the asynchronous permission
	 * result need it later. Here ringtoneType carries the track position passed from
	 * onContextItemSelected and becomes setRingtoneAs's positionInList. With the storage
	 * permission held, the request code picks the RingtoneManager type and the ringtone is set at
	 * once.
	 */
	private void ensureWritePermission(int permissionRequest, int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(Audio307324.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio307324.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(Audio307324.this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the stored request code rather than the parameter, so the code
							// given to the system is whatever is pending when OK is pressed.
							ActivityCompat.requestPermissions(Audio307324.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining or dismissing clears the pending request so no stale
							// action runs later.
							pendingPermissionRequest = -1; pendingRingtoneType = -1;
							break;
						default:
							pendingPermissionRequest = -1; pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1; pendingRingtoneType = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt opens at once; its answer arrives
				// in onRequestPermissionsResult under this code.
				ActivityCompat.requestPermissions(Audio307324.this, 
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		} else {
			switch (permissionRequest) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtoneAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setRingtoneAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setRingtoneAs(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			} pendingPermissionRequest = -1; pendingRingtoneType = -1;
		}
	}

	/**
	 * Used when the app may not write system settings; OK opens the system screen for this
	 * package, and onActivityResult continues with the storage permission step when it returns.
	 */
	private void requestSettingsPermission(final int permissionRequest, final int ringtoneType) {
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(Audio307324.this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.SolviLin.Takbir.Hari.Raya.Idul.Fitri"));
					startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_INTENT_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1; pendingRingtoneType = -1;
					break;
				default:
					pendingPermissionRequest = -1; pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1; pendingRingtoneType = -1;
			}
		});
	}
	
	/**
	 * Ticks the radio items that match the persisted shuffle and repeat modes each time the menu
	 * is prepared, so the menu follows changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
	    	SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
	        if (shuffleModeMenu != null) {
		        MenuItem shuffleModeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
		        		? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (shuffleModeItem != null) {
		        	shuffleModeItem.setChecked(true);
		        }
	        }
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
	    	SubMenu repeatModeMenu = repeatMode.getSubMenu();
	        if (repeatModeMenu != null) {
		        int repeatModeId;
		        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
		        switch (currentRepeatMode) {
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
		        MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
		        if (repeatModeItem != null) {
		        	repeatModeItem.setChecked(true);
		        }
	        }
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Below API 23 writing settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(Audio307324.this) : true;
	}
	
	/**
	 * A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Exactly one of play and pause is visible: pause shows only when playing is true and the
	 * service is on this list. Missing views are looked up lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		} if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		} if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
    /**
     * Lower-cases the prefix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
    
    /**
     * Builds "title (artist, album, year)" leaving out empty parts, for example title "A", no
     * artist, album "B" and no year gives "A (B)". A web item gets its uri appended after a space;
     * an untitled item shows only its uri, and a null item an empty text. The result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
    	String text;
    	if (item != null) {
    		text = item.title;
    		if (text != null && text.length() > 0) {
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = text + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum) {
    						details = details + ", " + album;
    					}
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (hasAlbum) {
    					details = details + album;
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (hasYear) {
    					details = details + year;
    				}
    				text = details + ")";
    			}
    			if (item.isWebUrl()) {
    				if (text.length() > 0) {
    					text = text + " ";
    				}
    				text = text + item.uri;
    			}
    		} else {
    			String uri = item.uri;
    			if (uri != null && uri.length() > 0) {
    				text = item.uri;
    			} else {
    				text = "";
    			}
    		}
    	} else {
    		text = "";
    	}
    	return getString(R.string.listening_to, text);
    }
    
	/**
	 * The group id chooses the action and the item id carries the track index, both set by
	 * onCreateTrackContextMenu. Ringtone, notification and alarm go through the write-settings
	 * screen first when that grant is missing, then the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    // An id of -1 carries no track index, so the superclass handles the item.
	    if (itemId == -1) {
	    	return super.onContextItemSelected(item);
	    }
	    switch (item.getGroupId()) {
		case 1: {
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					ensureWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
				} else {
					requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
				}
			}
			break;
		}
		case 2: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					ensureWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
				} else {
					requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
				}
			}
			break;
		}
		case 3: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					ensureWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
				} else {
					requestSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
				}
			}
			break;
		}
		case 4: { // Share
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						String shareText = getNowPlayingText(trackItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ListeningText.getText(this, listeningCategory));
						}
			    		intent = new Intent(Intent.ACTION_SEND);
					    intent.setType("text/plain");
					    intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(Audio307324.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio307324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
		    		startActivity(intent);
				}
			}
			break;
		}
		case 6: { // Track Info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The item must be stored before the progress dialog opens, because
					// onPrepareDialog reads it to start the fetch.
					pendingTrackInfoItem = audioItem;
			    	showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			break;
		}
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Uses the bound cache service when present; otherwise a DOWNLOAD intent
					// starts the service with the uri and the autoplay flag, which matches the
					// third argument of the direct call.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioItem.uri);
				        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", true);
				        startService(intent);
					} 
					// Download-and-play also starts autoplay, while group 12 below sends false in
					// both paths.
					getAnalyticsEventName(); getActivityTitleForAnalytics();
				}
			}
			break;
		}
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioItem.uri);
				        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUTOPLAY", false);
				        startService(intent);
					} 
				}
			}
			break;
		}
		case 13: {
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case 15: {
			playTrackAt(itemId);
	  		getAnalyticsEventName(); getActivityTitleForAnalytics();
			break;
		}
		case 14: {
			playTrackAt(itemId);
	  		getAnalyticsEventName(); getActivityTitleForAnalytics();
			break;
		}
		case 16: { // Pause Item
			// Only the row the service is currently playing can be paused; the start position is
			// reset and autoplay disabled before the pause intent is sent.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 17: { // Stop Item
			// Same guard as pause; stop also goes to the service as an intent.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 18: { // Clear resume position
			if (audioService != null && playlist != null) {
				boolean needToRefreshList = false;
				// On the service's current row the player also seeks to 0; other rows only clear
				// the stored progress, which needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					needToRefreshList = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					needToRefreshList = true;
				}
				if (needToRefreshList) {
					// The rows redraw so they show the cleared position.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: { // Delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						// Deleting goes through the bound service when present, otherwise through
						// a DELETE intent to the cache service.
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FROM_URI", audioItem.uri);
				        startService(intent);
					}
				}
			}
			break;
		}
    	default: {
    		return super.onContextItemSelected(item);
    	}
    	}
	    return true;
	}

	/**
	 * Adds nothing for an invalid index. Ringtone appears only on phones; a cached track offers
	 * clearing the cache, one downloading offers cancelling, and any other downloadable track
	 * offers both download entries. Pause and stop appear only on the service's current row; reset
	 * appears there or when both services are bound.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (!playlist.isValidIndex(index)) {
				return;
			}
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled) {
				if (isPhone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// The row is the service's current track only when the service is on this list and the
			// row is its current index.
			boolean onServiceRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
			if (item != null && item.isDownloadable()) {
				if (cacheService != null && cacheService.isCached(item.uri)) {
					menu.add(19, index, 0, R.string.audio_context_menu_clear_cache);
				} else if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
			menu.add(14, index, 0, R.string.audio_context_menu_play_now);
			menu.add(15, index, 0, R.string.audio_context_menu_play_next);
			if (onServiceRow) {
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
			}
			if (onServiceRow || (audioService != null && cacheService != null)) {
				menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
			}
		}
	}


	/**
	 * Checks, in order, mounted external storage, a valid track, that it is not a live stream and
	 * that a ringtone is not set on a non-phone device; only then does SetRingtoneService receive
	 * the item, the list's folder and the type. An out-of-range position yields the
	 * could-not-get-item toast.
	 */
	private void setRingtoneAs(int positionInList, int ringtoneType) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ringtoneTrack = playlist.isValidIndex(positionInList) ? playlist.getItem(positionInList) : null;
				if (ringtoneTrack != null) { 
					boolean isStream = ringtoneTrack.type.isLiveStream();
					if (isStream) {
						Toast.makeText(Audio307324.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio307324.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else 
						{
							Intent intent = new Intent(Audio307324.this, SetRingtoneService.class);
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_ITEM", ringtoneTrack); 
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.AUDIO_FOLDER", playlist.folder); 
							intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_TYPE", ringtoneType); 
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio307324.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * every caller here passes one of those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * Only the write-settings screen is handled. The result code is not used because
	 * canWriteSettings checks the grant directly; with it granted a pending request continues to
	 * the storage permission, otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		final int requestCode = aRequestCode;
		final int resultCode = aResultCode;
		final Intent data = aData;
		
		switch (requestCode) {
		case ACTION_MANAGE_WRITE_SETTINGS_INTENT_REQUEST:
			if (canWriteSettings()) { 
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
					ensureWritePermission(pendingPermissionRequest, pendingRingtoneType);
				}
			} else {
				pendingPermissionRequest = -1; pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}
		
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The first grant result decides; an empty array, as happens when the prompt is interrupted,
	 * or a denial sets nothing. pendingRingtoneType holds the track position here, and the pending
	 * values are cleared after every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		final int theRequestCode = requestCode;
		
		switch (theRequestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			} 
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			} 
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			} 
			break;
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		} pendingPermissionRequest = -1; pendingRingtoneType = -1;
	}
	
	/**
	 * Removes the share and refresh items when they are not wanted. A spinner requested before the
	 * menu existed is shown here now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null) {
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	item.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Refresh saves the scroll position and re-expands the list. Share prefers the service's
	 * now-playing text when it is prepared, treating the no_track text as empty, then the list's
	 * current item, then the listening category text. Repeat items count as handled only when a
	 * list exists; anything unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case R.id.refresh: {
	    	savePlaylistState();
	    	expandPlaylist();
	  		getAnalyticsEventName(); getActivityTitleForAnalytics();
	    	handled = true;
	    	break;
	    }
	    case R.id.goto_current_track: {
			Toast.makeText(Audio307324.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
	    	break;
	    }
	    case R.id.share: { 
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String statusText = audioService.getNowPlayingText();
				nowPlayingText = statusText == null || statusText.length() <= 0 || 
					statusText.equals(getString(R.string.no_track)) ? "" : getString(R.string.listening_to, statusText);
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isWebUrl()) {
					// A web stream's uri follows the text after a single space, or stands alone
					// when the text is empty.
					nowPlayingText = nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText;
					nowPlayingText += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, ListeningText.getText(this, listeningCategory));
			}
    		Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
    		startActivity(intent);
			handled = true;
	    	break;
	    }
	    case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
	    }
	    case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
	    }
	    case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
	    }
	    case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
	    	break;
	    }
	    case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
	    	break;
	    }
	     case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
	     	break;
	     }
	     default:
	    	 break;
	    }
	    return handled ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Play hands the shown list to the service and plays its current index. Previous and next go
	 * to the service only when it plays this list; otherwise they just move the list's cursor and
	 * redraw without starting playback. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		Intent intent = null;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) { 
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, Audio307324.this, audioService.getClass());
				// Stays 0 without a playlist; with one it is the list's current index, which can
				// be -1 when no track is selected.
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex(); 
				} 
				intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", trackIndex); 
				intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getAnalyticsEventName(); getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio307324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, Audio307324.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio307324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			switch (currentRepeatMode) {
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
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(final int listPosition) {
		final int position = listPosition;
		if (position >= 0) {
			playTrackAt(position);
	  		getAnalyticsEventName(); getActivityTitleForAnalytics();
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver  {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * Every broadcast is ignored unless the service is playing this activity's list, so a service
	 * busy with another list never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
    		if (isPlayingCurrentPlaylist) {
    	    	if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED".equals(action)) {
        	     	final String stateStr = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.STATE");
        	     	intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);
        	     	// The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
        	     	final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        	     	switch (state) {
        			case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
        				break;
					case Preparing:
						// Preparing a new track takes its title from the service and resets the
						// progress to 0:00 before playback starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						} 
						setCurrentTime("0:00");
						break;
					case Playing:
						updateProgressBar();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						} if (progressBar != null) {
		        			progressBar.setProgress(0);
						} setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
        	     	}
        	     	// Rows redraw after each state change so the playing row's marker follows the
        	     	// service.
        	     	RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	     	if (adapter != null) {
        	     		adapter.notifyDataSetChanged();
        	     	}
	    		} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int pos = intent.getIntExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.SEEK_POSITION", 0);
						progressBar.setProgress(pos);
		        		setCurrentTime(TimeFormatter.format(pos));
					}
	    		} else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newTitle = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track text; a non-empty one is blanked while
					// the service is stopped and the title is not already no_track.
					if (newTitle == null || newTitle.length() == 0) {
						newTitle = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
					} setTrackTitle(newTitle);
	    		} else if (!"com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED".equals(action)
	    				&& "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR".equals(action)) {
	    			String newMessage = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.ERROR_MESSAGE");
	    			if (newMessage != null) {
	    				setTrackTitle(newMessage);
	    			}
	    		}
	    	}
	    }
	}

	
	/**
	 * Wires the controls, restores the saved state, then chooses the playlist's source: the
	 * manager's saved file for an expandable list, or a list built directly from the resource
	 * arrays. Colours start from the theme and are refined when the toolbar swatch arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio307324_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
	    	// With NO_ID the inflated root keeps the id from its own layout.
	    	// onToolbarSwatchReady looks the controls up by R.id.music_controls.
	    	stub.setInflatedId(View.NO_ID);
	    	// A stub that inflates to nothing is hidden so no empty control bar is left on screen.
	    	View inflated = stub.inflate();
	    	if (inflated == null) {
	    		stub.setVisibility(View.GONE);
	    	}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		} if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		} if (pauseButton != null) {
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
		// The list is a vertical RecyclerView whose size does not depend on its contents.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (listeningCategory == -1) {
			listeningCategory = ListeningText.getDefaultId(this);
		}
		
		boolean stillLoadingTrackMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState exactly, "LastBad7Html"
			// included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was interrupted by recreation.
			if (pendingTrackInfoItem != null) {
				stillLoadingTrackMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A restored activity never auto-starts playback; only a fresh launch does.
		startPending = savedInstanceState == null;
		// If the manager is not already loading, an expandable list is loaded from the saved file
		// with a maximum age of 86400000 ms (24 hours), or 0 while the info dialog was showing or
		// loading; a plain list is built here from four resource arrays with the persisted modes.
		if (!Audio307324_PlaylistManager.isLoading(Audio307324.this)) {
			playlistExpandable = Playlist.isExpandable(Audio307324.this, R.array.Audio307324_track_types, R.array.Audio307324_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !stillLoadingTrackMetadata ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio307324/playlist_790267_647135_307324";
				Playlist.PlaylistBuilder arraysBuilder = builder.fromResources(this, R.array.Audio307324_track_files, R.array.Audio307324_track_titles,
						R.array.Audio307324_track_descriptions, R.array.Audio307324_track_types);
				arraysBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				arraysBuilder.shuffleMode = getShuffleMode();
				arraysBuilder.repeatMode = getRepeatMode();
				arraysBuilder.ownerClassName = getClass().getName();
				playlist = arraysBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is still loading, a fresh create recomputes expandability, and a
			// restored one keeps its saved flags; a running expansion shows the spinner, deferred
			// until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio307324.this, R.array.Audio307324_track_types, R.array.Audio307324_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio307324_PlaylistManager.isExpanding(Audio307324.this)) {
				showRefreshAction();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies a swatch.
        applyControlColors(-1);
	}
	
	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields; closing it clears showingTrackInfo. Cancelling the progress dialog
	 * aborts the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case TRACK_INFO_PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * A palette colour of -1 leaves the control bar's background unchanged; the swatch colour
	 * always goes to applyControlColors, where -1 again means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int swatchColor) {
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
	    	LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
	    	if (musicControlsView != null) {
	    		musicControlsView.setBackgroundColor(toolbarColor);
	    	}
		}
		applyControlColors(swatchColor);
	}
	
	/** Tints the playback controls; -1 takes the text color of the toolbar theme. */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, themeId));
			}
		} else {
			accentColor = color;
		}
		// The inactive tint derives from the accent through the toolbar theme; without a theme it
		// equals the accent.
		defaultTint = accentColor;
		int themeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			defaultTint = ThemeUtil.getInactiveColor(ThemeUtil.obtainTheme(this, themeId), accentColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
    	// The indicators start with the inactive tint; updateShuffleIndicator and
    	// updateRepeatIndicator switch them to the accent for active modes.
    	imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the list's player state
	 * and its current index in this activity's private preferences; refreshList scrolls back to
	 * listIndex.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
		        	editor.putInt("listIndex", listIndex); 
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
	 * Saving on every pause keeps the scroll position even when the process is later killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaylistState();
		
		configChangePending = false;
	}
	
	/**
	 * When an expandable list returns from the background, an EXPANDED status re-expands it and a
	 * SAVED status reloads it from the file if younger than 86400000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
	        AdManager.refresh();
	        PlaylistStatus status = Audio307324_PlaylistManager.getStatus(Audio307324.this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
        		startPlaylistLoad(86400000L); 
	        }
		} 
	}
	
	/**
	 * Unbinding is done in onStop; here only the fetch is cancelled and the service reference
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	/**
	 * The persisted name wins, with OFF when nothing is stored; an unknown stored name makes
	 * valueOf throw. The list or the service is consulted only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", 0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} if (repeatMode == null) {
			 repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode, defaulting to SEQUENTIAL; SEQUENTIAL stored gives SEQUENTIAL and
	 * nothing stored gives SEQUENTIAL too.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioActivity", 0);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}
	
	/**
	 * Asks the playlist manager to load Audio307324_playlist.json with the given maximum age;
	 * PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the outcome.
	 */
	private void startPlaylistLoad(long expirationTimeMilliSecs) {
		final long expirationTime = expirationTimeMilliSecs;
    	Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.LOAD", null, Audio307324.this, Audio307324_PlaylistManager.class);
    	intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307324_playlist.json");
    	intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
    	startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
	 * saved row. With startPending, a stopped service or one paused on another list starts track
	 * 0; when the service is not bound yet, onServiceConnected makes that check instead.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307324));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
		        int listIndex = prefs.getInt("listIndex", 0);
		        if (this.layoutManager != null) {
			        this.layoutManager.scrollToPosition(listIndex);
		        }
		    }
		    if (startPending && playlist != null && audioService != null) {
		    	boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
	            	playTrackAt(0);
	        	}
	            startPending = false;
	        }
		}
	}
	
	/**
	 * Sameness is by isSameAs, so a reloaded copy of this list still counts as the one playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	

	/**
	 * Seeds the manager with a list carrying only the id, source, modes and owner before the
	 * service starts, so the expansion fills a list with the right identity. The EXPAND intent
	 * names the resource arrays and asks for a save afterwards; the spinner stays until EXPANDED
	 * or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307324_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio307324/playlist_790267_647135_307324";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Audio307324_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307324_track_files);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307324_track_titles);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307324_track_descriptions);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307324_track_types);
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307324_playlist.json"); 
		intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}

	/**
	 * The list goes to the manager's static slot before the service starts, so the SAVE action
	 * writes this activity's list.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.action.SAVE", null, this, Audio307324_PlaylistManager.class);
    	intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.PlaylistManager.extra.FILENAME", "Audio307324_playlist.json");
    	Audio307324_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * A null uri is never different, and neither is the uri last stored in lastBadHtml, so such an
	 * item skips the metadata fetch.
	 */
	private boolean isDifferentFromLastBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Needs a bound cache service, a non-empty uri and an existing file at the cache's path for
	 * that uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/** Fills the track info fields from the item and its Shoutcast status. */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// ShoutcastInfo.empty() is compared by reference. With real info, a non-empty song title
		// goes after the track title separated by a blank line, and the status, listener, peak,
		// maximum and bitrate lines form the stream section.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the task and pending item at once, then posts the dialog swap to the Handler created
	 * with this activity, so it runs on the thread that built it. The scroll offset is reset so
	 * new info opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307324_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Set when the framework retains state across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    configChangePending = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is read live from its
	 * ScrollView only while the dialog is showing; otherwise no offset is written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		} 
				
		outState.putString("LastBad7Html", lastBadHtml); 
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	 * Reads the default play mode, binds the playback service with a START intent unless it is
	 * bound or already requested, binds the cache service every time, and registers the three
	 * receivers once each. The final updateProgressBar usually finds no service yet;
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStartRequested) {
	        serviceStartRequested = true;
			intent = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.audio.action.START", null, Audio307324.this, AudioService.class);
	        intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.PLAYER_TYPE", 0);  
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.STATE_CHANGED");
			iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
		     IntentFilter iFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.RINGTONE_SET");
		     iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.ERROR");
		     iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		     ringtoneReceiver = new SetRingtoneReceiver();
		     if (ringtoneReceiver != null) {
		    	 registerReceiver(ringtoneReceiver, iFilter);
		     }
	     }
		if (playlistReceiver == null) {
		     IntentFilter iFilter = new IntentFilter("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_LOADED");
		     iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		     iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_SAVED");
		     iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		     iFilter.addAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.Audio307324.PlaylistManager.broadcast.ERROR");
		     iFilter.addCategory(Intent.CATEGORY_DEFAULT);
		     playlistReceiver = new PlaylistManagerReceiver();
		     if (playlistReceiver != null) {
		    	 registerReceiver(playlistReceiver, iFilter);
		     }
	     }
		updateProgressBar();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache pass,
	 * unbinds both services, and unregisters the receivers. The cached title and progress views
	 * are dropped so they are looked up afresh, and updateProgressBar then also refreshes the
	 * title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio307324_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		unbindService(cacheConnection);
		if (serviceBound || serviceStartRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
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
		titleView = null;
		progressBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Records the text in statusText before touching the view, so the saved state holds it even
	 * when the view is missing.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		} if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		} if (totalTimeView != null) {
			totalTimeView.setText(totalTime); 
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		} if (currentTimeView != null) {
			currentTimeView.setText(currentTime); 
		}
	}
	
	/**
	 * Updates the seek bar and time label from the service and reposts itself every 1000 ms while
	 * playing; a position of -1 shows 0:00. The chain ends on the first run after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
	     	if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						progressBar.setProgress(position);
                		setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
                		setCurrentTime("0:00");
					}
                	
                	if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void onUserLeaveHint() {

	}
	
	/**
	 * Looks the seek bar up again each time and enables it only while the service plays this list.
	 * When the service is prepared it sets the maximum to the duration, shows position and total
	 * time, and starts the updater while playing; the title is filled only when titleView was
	 * cleared.
	 */
	private void updateProgressBar() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
        	if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						progressBar.setProgress(position);
                		setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(0);
                		setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
                		setTotalTime(TimeFormatter.format(totalTime));
					} else {
                		setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar theSeekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar theSeekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar theSeekBar, int theProgress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(theProgress);
							}
							setCurrentTime(TimeFormatter.format(theProgress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
                progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows the spinner as the refresh item's action view, or records the request when the menu
	 * does not exist yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred request too, so onCreateOptionsMenu will not show a spinner that is no
	 * longer wanted.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Sets the list's index, then, with an adapter item and a service, hands the list over with
	 * autoplay off and sends PLAY with that index. titleView is cleared so updateProgressBar
	 * refills the title; an unbound service is bound with the same intent instead.
	 */
	private void playTrackAt(int position) {
		final int index = position;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio307324.this, audioService.getClass());
			intent.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null; 
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateProgressBar(); 
			} 
		}
	}
	
	private ServiceConnection playbackConnection = new ServiceConnection() {

        // Gets the service from the binder's reference. A service with no list, or an empty one,
        // takes this list; one holding the same list makes the activity adopt the service's object
        // so both share its index and state; a different list is left alone. The pending
        // auto-start and the indicators follow.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioService = (AudioService)((AudioBinder) binder).serviceReference.get();
        	serviceBound = true;     
            
            updateProgressBar();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
            }
            
            if (playlist != null && audioService != null) {
                Playlist masterPlaylist = audioService.getPlaylist();
                if (masterPlaylist == null || masterPlaylist.size() == 0) {
                	audioService.setPlaylist(playlist);
                	audioService.startPosition = 0;
                	audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(masterPlaylist)) {
                	playlist = masterPlaylist;
                	audioService.startPosition = 0;
                	audioService.setAutoPlay(false);
                	TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.setPlaylist(masterPlaylist);
        			}
				} 
            	if (startPending) {
            		// The same rule as refreshList: only a stopped service, or one paused on
            		// another list, starts the first track.
            		if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            			playTrackAt(0);
            		}
        			startPending = false;
            	}
            }
            
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at this activity's cache file before anything queries it, then
        // starts a reconcile pass with this activity attached.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            cacheService = (AudioCacheService)((AudioBinder) binder).serviceReference.get();
        	cacheServiceBound = true;     
        	cacheService.switchCache("Audio307324_cache.dat"); 
        	cacheStateTask = new CacheStateTask();
        	cacheStateTask.activity = Audio307324.this;
        	cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	pendingLoader = null;
        }
    };
    
    /**
     * Background pass over the list that reconciles cache entries with playback: entries whose
     * file is gone or not kept lose playable, queued downloads start when auto-download is
     * allowed, stale PLAYING or STREAMING entries become STOPPED, and the current track is marked
     * PLAYING, STREAMING or PAUSED. activity must be set before execute.
     */
    final class CacheStateTask extends AsyncTask<Object, Boolean, Object> {
    	Audio307324 activity;
    	@Override
		protected Object doInBackground(Object... params) {	
    		boolean changed = false;
    		if (activity.playlist != null && activity.cacheService != null) {
    			boolean keepCache = NetworkChecker.isStorageAvailable();
    			boolean autoDownload = NetworkChecker.canAutoDownload();
    			
        		if (activity.audioService != null) {
        			boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        			// When the service plays another list, AudioItem.empty() is used as
        			// nowPlayingItem, and the marking steps are skipped because
        			// isPlayingCurrentPlaylist is false.
        			AudioItem nowPlayingItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        	        int listSize = activity.playlist.size();
        	        // Cancellation is checked before each item, so onStop's cancel ends the loop
        	        // early.
        	        for (int i = 0; i < listSize && !isCancelled(); i++) {
        	        	AudioItem item = activity.playlist.getItem(i);
        	        	if (item != null) {
							String uri = item.uri;
        		        	boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                			if (activity.cacheService.hasItem(uri)) {
            	        		CacheItem cacheItem = activity.cacheService.getItem(uri);
               	        		if (cacheItem.playable && !(keepCache && activity.isCachedFileAvailable(uri))) {
                        			activity.cacheService.setPlayable(uri, false);
                        			changed = true;
                        		}
                				CacheItem.CacheState currState = cacheItem.state;
               	        		// Only downloadable items that are not live streams are queued for
               	        		// download, and the call does not change the result flag.
               	        		if (autoDownload && currState == CacheItem.CacheState.QUEUED) {
               	        			if (item.isDownloadable() && !item.type.isLiveStream()) {
               	        				activity.cacheService.download(item.uri, false, false);
               	        			}
               	        		} else if ((currState == CacheItem.CacheState.PLAYING || currState == CacheItem.CacheState.STREAMING) &&
               	        				(!isPlayingCurrentPlaylist || !isNowPlayingItem)) {
               	        			activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED); 
                        			changed = true;
               	        		}
                			}
               	        	if (isPlayingCurrentPlaylist && isNowPlayingItem) {
                	    		if (activity.audioService.isPlaying()) {
                        			if (activity.audioService.isStreaming()) {
                            			activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            			changed = true;
                        			} else {
                                		activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING); 
                                		changed = true;
                        			}
                	    		} else if (activity.audioService.isPaused()) {
                            		activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED); 
                            		changed = true;
                	    		}
                	    	}
        	        	}
        	        }
        		} else {
        	        int listSize = activity.playlist.size();
        	        for (int i = 0; i < listSize && !isCancelled(); i++) {
        	        	AudioItem item = activity.playlist.getItem(i);
        	        	if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).playable
									&& !(keepCache && activity.isCachedFileAvailable(uri))) {
                    			activity.cacheService.setPlayable(uri, false);
                    			changed = true;
                			}
        	        	}
        	        }
        		}
        	}
    		return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
    	}
		
		/**
		 * The list redraws only when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object value) {
			Boolean changed = (Boolean)value;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		} 
    	}
    }

    /**
     * For the info dialog, each section's heading, line and text show only when its field is
     * non-empty; an empty title falls back to track_has_no_title. For the progress dialog, the
     * fetch for the pending item starts here, so every showDialog of it begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG: {
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView titleTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	        			titleTextView.setText(trackInfoTitle);
					} else {
	    	        	titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
		        View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
		        	if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
		        	if (artistTextView != null) {
		        		artistTextView.setText(trackInfoArtist);
		        		artistTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
		        	if (artistLineView != null) artistLineView.setVisibility(View.GONE);
		        	if (artistTextView != null) artistTextView.setVisibility(View.GONE);
		        }
		        View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
		        View albumLineView = trackInfoView.findViewById(R.id.album_line);
		        TextView albumTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (albumHeadingTextView != null) albumHeadingTextView.setVisibility(View.VISIBLE);
		        	if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
		        	if (albumTextView != null) {
		        		albumTextView.setText(trackInfoAlbum);
		        		albumTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (albumHeadingTextView != null) albumHeadingTextView.setVisibility(View.GONE);
		        	if (albumLineView != null) albumLineView.setVisibility(View.GONE);
		        	if (albumTextView != null) albumTextView.setVisibility(View.GONE);
		        }
		        View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
		        View yearLineView = trackInfoView.findViewById(R.id.year_line);
		        TextView yearTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (yearHeadingTextView != null) yearHeadingTextView.setVisibility(View.VISIBLE);
		        	if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
		        	if (yearTextView != null) {
		        		yearTextView.setText(trackInfoYear);
		        		yearTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (yearHeadingTextView != null) yearHeadingTextView.setVisibility(View.GONE);
		        	if (yearLineView != null) yearLineView.setVisibility(View.GONE);
		        	if (yearTextView != null) yearTextView.setVisibility(View.GONE);
		        }
		        View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeadingTextView != null) shoutcastHeadingTextView.setVisibility(View.VISIBLE);
		        	if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
		        	if (shoutcastTextView != null) {
		        		shoutcastTextView.setText(trackInfoShoutcast);
		        		shoutcastTextView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (shoutcastHeadingTextView != null) shoutcastHeadingTextView.setVisibility(View.GONE);
		        	if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
		        	if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
		        }
		        
		        View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeadingTextView != null) descriptionHeadingTextView.setVisibility(View.VISIBLE);
		        	if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
		        	if (descriptionTextView != null) { 
		        		descriptionTextView.setText(trackInfoDescription);
		        		descriptionTextView.setVisibility(View.VISIBLE);
		        		final ScrollView scrollView = 
		        			(ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
		        			// Scrolling is posted so it runs after layout gives the ScrollView its
		        			// content height; the saved offset is restored only when a description
		        			// is shown.
		        			scrollView.post(new Runnable() {
		        			         @Override
		        			         public void run() { 
					        			scrollView.scrollTo(0, trackInfoScrollY);
		        			         } 
		        			}); 
		        		} 
		        	}
		        } else {
		        	if (descriptionHeadingTextView != null) descriptionHeadingTextView.setVisibility(View.GONE);
		        	if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
		        	if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
		        }
			} 
        	break;
        }
        case TRACK_INFO_PROGRESS_DIALOG: {
        	final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the network fetch and shows
					// the info at once with empty stream data.
					if (isDifferentFromLastBadHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						MetadataTask shoutcastTask = new MetadataTask(new Audio307324DownloadCallback(this, trackItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {trackItem.uri});
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = trackItem;
			    	TrackInfoCallback callback = new Audio307324TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = trackItem.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							// A non-empty list folder is prefixed, for example folder "audio" and
							// uri "a.mp3" give "audio/a.mp3"; an empty or null folder uses the uri
							// alone.
							String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});	
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
                			pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio307324UpdateRunnable(this, trackItem));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] {trackItem.uri});
					}
				}
			} else if (handler != null) {
            	handler.post(new Audio307324ErrorRunnable(this));
			}
        	break;
        }
        }
	}
}
