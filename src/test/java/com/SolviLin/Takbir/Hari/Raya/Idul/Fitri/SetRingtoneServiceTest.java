/*
 * Tests SetRingtoneService by building it and handling one intent synchronously, then idling the
 * main looper so its result broadcast arrives. A receiver registered before each test records each
 * result action with the prefix P cut off, so results reads as RINGTONE_SET or ERROR in the order
 * they were sent.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started with the extras the screens' setRingtone sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * This prefix is shared by the service's extras and its broadcast actions.
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();

	@Before
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// The filter also lists the default category, so broadcasts carrying that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				results.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	private void setRingtone(AudioItem item, int ringtoneType) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		// The folder extra is present but null.
		intent.putExtra(P + "AUDIO_FOLDER", (String) null);
		intent.putExtra(P + "RINGTONE_TYPE", ringtoneType);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Idling the looper delivers the broadcast to the receiver before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AudioItem item(String uri, AudioItem.TrackType type) {
		// The item starts from AudioItem.empty(), and only the URI, the title and the type are
		// filled in.
		AudioItem item = AudioItem.empty();
		item.uri = uri;
		item.title = "Takbir Raya 1";
		item.type = type;
		return item;
	}

	@Test
	public void setsAnAssetTrackAsTheNotificationSound() throws IOException {
		setRingtone(item("audio307320/takbir_1.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(List.of("RINGTONE_SET"), results);
		// The copy is inserted into the external primary MediaStore audio collection under
		// Notifications/ and flagged as a notification.
		ShadowContentResolver.InsertStatement insert = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
		ContentValues values = insert.getContentValues();
		assertEquals(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.getUri());
		assertEquals("Notifications/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals("Takbir Raya 1", values.getAsString(MediaStore.MediaColumns.TITLE));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		// The default notification URI is the insert URI plus one more path segment, so cutting it
		// at the last '/' must give the insert URI.
		assertEquals(insert.getUri(), Uri.parse(sound.toString().substring(0, sound.toString().lastIndexOf('/'))));
		// Reading the set sound back through the resolver checks the length of the copied content.
		try (InputStream in = context.getContentResolver().openInputStream(sound)) {
			assertEquals(12152, in.readAllBytes().length);
		}
	}

	@Test
	public void liveStreamsAndMissingAssetsGiveError() {
		// A live stream and a missing asset each broadcast ERROR. The default ringtone stays unset
		// after the failed TYPE_RINGTONE call.
		setRingtone(item("http://127.0.0.1:8089/stream", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
		setRingtone(item("audio307320/missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(List.of("ERROR", "ERROR"), results);
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
