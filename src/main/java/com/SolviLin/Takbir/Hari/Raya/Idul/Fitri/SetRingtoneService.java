/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * its asset folder and a RingtoneManager type. save picks the matching public directory, opens the
 * source through open, copies it with copy and registers the copy with the media store. The
 * returned uri becomes the default sound for that type. Any IOException or RuntimeException along
 * the way ends as the ERROR broadcast instead, and nothing is kept between requests.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies the track a screen sends into the public ringtones, notifications or alarms folder,
 * registers it with the media store and makes it the default sound of that type. The outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix that makes each extra and action name unique to this service; senders and receivers
	 * must build the names the same way.
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
	static final String BROADCAST_ERROR = P + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means ringtone. The same type then picks the folder, the media
		// flags and the default slot.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result;
		try {
			Uri uri = save(item, folder, type);
			// Runs only after save returned a uri; a failure here, such as a refused settings
			// write, still lands in the catch.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the result inside this app's own receivers.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	/** Copies the track into the public folder of its type and returns its media store uri. */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		// A live stream cannot be copied to a file, so it is refused up front, as are missing or
		// empty items. The IOException becomes the ERROR broadcast.
		if (item == null || item.uri == null || item.uri.length() == 0 || item.type.isLiveStream()) {
			throw new IOException("No track to set");
		}
		// Notification and alarm map to their own folders; every other type value, ringtone
		// included, falls to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "sound";
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		// An unknown extension falls back to audio/mpeg, so the row always has a type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three flags is true for a ringtone, notification or alarm type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		// The source is opened before either branch so that one finally closes it on every path;
		// copy closes only the output.
		InputStream in = open(item, folder);
		try {
			// From API 29 the row is inserted first with a relative path, and the file is then
			// written through the resolver. A null uri or a null output stream ends as an
			// IOException.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				if (uri == null) {
					throw new IOException("Media store refused " + name);
				}
				OutputStream out = resolver.openOutputStream(uri);
				if (out == null) {
					throw new IOException("Cannot write " + uri);
				}
				copy(in, out);
				return uri;
			}
			// Below API 29 the file is written straight into the public folder first and then
			// registered by its absolute DATA path. A file of the same name is overwritten.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				throw new IOException("Media store refused " + file);
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/** The asset at folder/uri, or the URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// An asset resolves under folder when one is given; for example, folder takbir and uri
		// a.mp3 open takbir/a.mp3. Anything else is read as a URL with 15-second connect and read
		// limits.
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection.getInputStream();
	}

	/**
	 * Streams in 8 KB chunks until read returns -1 and closes out in finally, even on failure; in
	 * stays with the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
