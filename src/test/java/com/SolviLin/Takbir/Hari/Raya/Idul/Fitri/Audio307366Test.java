/*
 * Runs the shared PlaylistScreenRig tests against Audio307366 with three tracks and the prefix
 * "7.", then covers its own cases. These are the current time blinking only while paused, a
 * stream's song title and listener status in the info dialog, a toast for an asset that cannot be
 * opened, and a storage permission request made after the rationale is answered.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Audio307366: the jobs of a playlist screen (PlaylistScreenRig), then what its own code differs in. */
@RunWith(RobolectricTestRunner.class)
public class Audio307366Test extends PlaylistScreenRig<Audio307366> {

	public Audio307366Test() {
		super(Audio307366.class, 3, "7.");
	}

	// ---- what differs in this screen -------------------------------------------------------------

	/** Whether the current time goes invisible at some point within 1.5 s. */
	private boolean timeBlinks() {
		boolean hidden = false;
		// Six steps of 250 ms cover 1.5 s. One sample with the time hidden is enough to return
		// true.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			hidden |= view(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
		assertFalse(timeBlinks());
		click(R.id.pause);
		runUntil(() -> audio().isPaused());
		assertTrue(timeBlinks());
		click(R.id.play);
		runUntil(() -> audio().isPlaying());
		assertFalse(timeBlinks());

		// A screen that connects to a paused service blinks too.
		click(R.id.pause);
		runUntil(() -> audio().isPaused());
		// recreate() rebuilds the screen against a service that is already paused. Waiting for all
		// three rows makes sure it has connected before sampling.
		screen.recreate();
		runUntil(() -> adapter() != null && adapter().getItemCount() == 3);
		assertTrue(timeBlinks());
	}

	@Test
	public void aStreamShowsItsSongTitleAndStatus() throws Exception {
		AudioItem stream = webTrack(AudioItem.TrackType.STREAM);
		select(2, 6);
		runUntil(() -> infoDialog() != null);
		String br = System.lineSeparator();
		// The title view joins the track title and the stream's song title with a blank line
		// between them.
		assertEquals(stream.title + br + br + "Allahu Akbar", infoText(R.id.title_text));
		// The status starts with the online line, followed by the listeners line formatted from 12
		// and 9.
		assertTrue(infoText(R.id.shoutcast_text).startsWith(act().getString(R.string.metadata_status_online) + br
				+ act().getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void aMissingAssetToastsAndStorageIsAskedAfterTheRationale() throws Exception {
		adapter().getItem(1).uri = "audio307366/missing.wav";
		select(1, 6);
		// Waits for the asset error toast; the failure must not open the info dialog.
		runUntil(() -> act().getString(R.string.error_getting_asset_info).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(infoDialog());

		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// With the permission denied and a rationale due, the screen first asks in a dialog, and
		// the positive answer requests the permission with code 3.
		select(0, 3);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(act()).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by hand with the same code 3. This resumes the job, which starts
		// SetRingtoneService with type 4 and leaves the screen open.
		act().onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(4, started(SetRingtoneService.class.getName()).get(0).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertFalse(act().isFinishing());
	}
}
