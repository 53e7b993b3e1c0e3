/*
 * Handles one save request at a time on the IntentService worker thread. It serialises the
 * parcelled map to JSON and writes it to FILENAME.tmp in getFilesDir. It then renames that file
 * over FILENAME, so the real file is replaced only by a completely written one.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map to the app-private file named in FILENAME, through a temp file that is
 * then renamed, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.AUDIO_CACHE");
		// The reply starts as SAVED, and only a failure switches its action; FILENAME is echoed
		// either way.
		Intent reply = new Intent("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.extra.FILENAME", fileName);
		File temp = new File(getFilesDir(), fileName + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
			}
			// renameTo reports failure only by returning false, so the false is turned into an
			// exception to reach the shared error path.
			if (!temp.renameTo(new File(getFilesDir(), fileName))) {
				throw new IOException("rename failed: " + temp);
			}
		} catch (Exception e) {
			// Removes a partly written temp file so it is not left next to the real one.
			temp.delete();
			reply.setAction("com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
