/*
 * Runs on the IntentService worker thread and rebuilds a cache map from a file. It takes the file
 * name from the FILENAME extra, reads that file from getFilesDir fully as UTF-8 and parses it with
 * AudioCacheMap.fromJson. It then answers with a broadcast that names the same file.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache map from the app-private file named in FILENAME and broadcasts it with LOADED. A
 * missing file loads as a fresh empty map; an unreadable one gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
		// The reply always echoes FILENAME, on LOADED and ERROR alike, so a receiver can match it
		// to its request.
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", fileName);
		try {
			File file = new File(getFilesDir(), fileName);
			AudioCacheMap map = new AudioCacheMap();
			// No file yet is not an error: the empty map made above is what LOADED carries.
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					map = AudioCacheMap.fromJson(new String(readAll(in), StandardCharsets.UTF_8));
				}
			}
			reply.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.LOADED");
			reply.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUDIO_CACHE", map);
		} catch (Exception e) {
			reply.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads 8 KB chunks until read returns -1 at end of stream. For example, a 20000-byte file
		// arrives as 8192, 8192 and 3616 bytes.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
