/*
 * Bridges AudioManager and AudioService in both directions. The service calls the request and
 * abandon pairs, using the AudioFocusRequest overloads on API 26 and above and the listener
 * overloads below that. The system calls onAudioFocusChange, which becomes onFocusGained or
 * onFocusLost on the same service.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService and reports focus changes back to it. Only
 * AUDIOFOCUS_REQUEST_GRANTED counts as success.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/** API 26 and above. */
	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocus(int durationHint) {
		// Registers this helper as the listener, so the matching abandonFocus() must run on this
		// same instance to release it.
		return audioManager.requestAudioFocus(this, service.streamType(), durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** API 26 and above. */
	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Permanent loss passes false, and transient losses, ducking included, pass true. Any
		// other code, such as a transient gain, is ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.onFocusGained();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			service.onFocusLost(false);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			service.onFocusLost(true);
		}
	}
}
