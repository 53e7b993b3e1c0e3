/*
 * Wraps a MediaPlayer with one fixed flag. Only SEEK_TO is ever reported as supported, and only
 * when the player was built seekable; seekTo itself does not consult the flag.
 */
package playback;

import android.media.MediaPlayer;

/** The prepared MediaPlayer of AudioService, with what it supports: a live stream cannot seek. */
public final class Player {

	private final MediaPlayer mediaPlayer;
	private final boolean seekable;

	public Player(MediaPlayer mediaPlayer, boolean seekable) {
		this.mediaPlayer = mediaPlayer;
		this.seekable = seekable;
	}

	public boolean supports(PlayerCapability capability) {
		return capability == PlayerCapability.SEEK_TO && seekable;
	}

	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}
}
