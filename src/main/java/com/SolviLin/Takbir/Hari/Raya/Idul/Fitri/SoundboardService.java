/*
 * Soundboard variant of AudioService. Incoming intents are matched by action string and sent to
 * the inherited playback operations. Focus is requested as transient, duckable focus, using
 * AudioFocusRequest on API 26+ and the plain gain constant below that. Pressing play while a clip
 * is playing restarts it from zero. Once the media is prepared, the state becomes Playing and the
 * notification is shown. The remaining lifecycle hooks do nothing here.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import playback.PlayerCapability;

/**
 * Audio service that handles the soundboard playback actions.
 */
public class SoundboardService extends AudioService {
    /**
     * {@link AudioFocusRequest} object, built on first use on API 26 and above.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int focusGain() {
        // The requests built below ask for AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, not this value.
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int streamType() {
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction() {
        // These action strings are repeated as literals in onStartCommand, so a change here must
        // be made there as well.
        return "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.REWIND";
    }

    /**
     * These hooks are empty, so base-class start, completion and source events have no
     * soundboard-specific effect.
     */
    @Override
    protected final void onStarted() {}

    @Override
    protected final void onCompleted() {}

    @Override
    protected final void onSourceSet(String url) {}

    @Override
    protected final void onSourceLoaded(String uri, long duration) {}

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request is built once and cached. The same instance is then passed to both
        // requestFocus and abandonFocus, and on API 26+ abandoning focus has to use the request
        // that obtained it.
        if (this.focusRequest == null) {
            // setWillPauseWhenDucked(true) stops the system from ducking automatically, so duck
            // events reach focusHelper instead. setAcceptsDelayedFocusGain lets the request be
            // granted later rather than refused.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusHelper)
                    .build();
        }
        return this.focusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26. Older devices take the branch that passes the
        // gain constant directly.
        if (Build.VERSION.SDK_INT >= 26) {
            // focusState becomes Focused only when the helper reports success. A refused request
            // leaves the state unchanged, so the next call tries again. A null focusHelper makes
            // this a no-op.
            if (this.focusState != AudioService.FocusState.Focused) {
                if (this.focusHelper != null) {
                    if (this.focusHelper.requestFocus(this.buildFocusRequest())) {
                        this.focusState = AudioService.FocusState.Focused;
                    }
                }
            }
        } else if (this.focusState != AudioService.FocusState.Focused) {
            if (this.focusHelper != null) {
                if (this.focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    this.focusState = AudioService.FocusState.Focused;
                }
            }
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.focusState == AudioService.FocusState.Focused) {
                if (this.focusHelper != null) {
                    // The state is reset to NoFocus only when the abandon succeeds, so a failed
                    // abandon is retried on the next release.
                    if (this.focusHelper.abandonFocus(this.buildFocusRequest())) {
                        this.focusState = AudioService.FocusState.NoFocus;
                    }
                }
            }
        } else if (this.focusState == AudioService.FocusState.Focused) {
            if (this.focusHelper != null) {
                if (this.focusHelper.abandonFocus()) {
                    this.focusState = AudioService.FocusState.NoFocus;
                }
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // Restart the clip from the beginning if it is already playing
        if (this.playbackState == AudioService.PlaybackState.Playing) {
            if (this.player != null) {
                if (this.player.supports(PlayerCapability.SEEK_TO)) {
                    this.player.seekTo(0);
                }
            }
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The notification text is the title, then the playing string in parentheses, for example
        // "<title> (<playing>)".
        this.setPlaybackState(PlaybackState.Playing);
        this.updateNotification(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ')');
        this.showNotification();
    }

    @Override
    protected final void onStopped() {}

    @Override
    protected final void onReleased() {}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. Any action that matches none of the strings is also ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.URL".equals(action)) {
                setUrl(intent);
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until a new start command arrives.
        return START_NOT_STICKY;
    }
}
