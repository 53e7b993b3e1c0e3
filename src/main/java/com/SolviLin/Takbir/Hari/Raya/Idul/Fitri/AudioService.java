package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/** Plays a screen's playlist through MediaPlayer (work in progress). */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocus, Focused }

	public AudioService() {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}
}
