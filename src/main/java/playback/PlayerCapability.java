/*
 * Single-constant enum that Player.supports compares by identity.
 */
package playback;

/** What a {@link Player} can do beyond play and pause. */
public enum PlayerCapability {
	SEEK_TO
}
