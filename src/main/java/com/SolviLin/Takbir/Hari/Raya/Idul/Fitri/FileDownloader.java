/*
 * Runs as a started service that queues each download request on one worker thread and reports the
 * outcome by broadcast. onStartCommand filters requests through pending and cancelled, two
 * synchronized sets shared with the worker. The worker downloads, clears both entries for the URI,
 * then stops the service if nothing is pending. download opens the connection, checks status and
 * content type, streams into the part file while polling the cancel flag, and turns any exception
 * into an ERROR broadcast.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time. It writes TO_PATH + ".part" and renames it to
 * TO_PATH when complete. A request for a URI already waiting or running is dropped, and
 * P.FileDownloader.action.CANCEL with FROM_URI stops one. Each download ends with one of
 * DOWNLOADED, CANCELLED or ERROR, after DOWNLOADING once the transfer starts; all carry FROM_URI.
 */
public class FileDownloader extends Service {

	/**
	 * Prefix for every action, extra and broadcast name; e.g. the URI extra is P +
	 * "extra.FROM_URI".
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";

	/**
	 * One thread, so requests run one at a time in the order they were accepted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * URIs queued or running; add() returning false is what drops a duplicate request.
	 */
	private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Cancel flags read by the worker's copy loop; only URIs already pending are flagged.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A null intent or an empty URI starts nothing, but can still stop an idle service.
		final String fromUri = intent == null ? null : intent.getStringExtra(P + "extra.FROM_URI");
		if (fromUri == null || fromUri.length() == 0) {
			stopIfIdle(startId);
		} else if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			if (pending.contains(fromUri)) {
				cancelled.add(fromUri);
			}
			stopIfIdle(startId);
		} else if (pending.add(fromUri)) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, fromUri);
					// Clearing the flag lets a later request for the same URI run normally.
					cancelled.remove(fromUri);
					pending.remove(fromUri);
					stopIfIdle(startId);
				}
			});
		}
		// START_NOT_STICKY: if the process is killed, queued requests are not redelivered.
		return START_NOT_STICKY;
	}

	private void stopIfIdle(int startId) {
		// stopSelf(startId) stops only when startId is the most recent start request, so a newer
		// request keeps the service running.
		if (pending.isEmpty()) {
			stopSelf(startId);
		}
	}

	private void download(Intent request, String fromUri) {
		String toPath = request.getStringExtra(P + "extra.TO_PATH");
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + fromUri);
			}
			String mimeType = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
			if (mimeType != null && refused != null
					&& refused.contains(mimeType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + mimeType + " " + fromUri);
			}
			// DOWNLOADING is sent only after status and type pass, so ERROR can arrive without it.
			broadcast("DOWNLOADING", fromUri, toPath, request);
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The flag is read once per 16 KB buffer, so a cancel takes effect after at
					// most one more read.
					if (cancelled.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, n);
				}
			}
			// A cancelled transfer deletes the part file and never renames it.
			if (cancelled.contains(fromUri)) {
				part.delete();
				broadcast("CANCELLED", fromUri, toPath, request);
			} else if (part.renameTo(new File(toPath))) {
				broadcast("DOWNLOADED", fromUri, toPath, request);
			} else {
				throw new IOException("Cannot rename " + part + " to " + toPath);
			}
		} catch (Exception e) {
			// Any failure, a bad status or failed rename included, deletes the part file before
			// ERROR is sent.
			part.delete();
			Intent error = broadcastIntent("ERROR", fromUri, toPath, request);
			// String.valueOf turns a null message into the text "null".
			error.putExtra(P + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcastIntent(String what, String fromUri, String toPath, Intent request) {
		Intent intent = new Intent(P + "FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(P + "extra.FROM_URI", fromUri);
		intent.putExtra(P + "extra.TO_PATH", toPath);
		// AUTOPLAY from the request is echoed on every broadcast.
		intent.putExtra(P + "extra.AUTOPLAY", request.getBooleanExtra(P + "extra.AUTOPLAY", false));
		return intent;
	}

	private void broadcast(String what, String fromUri, String toPath, Intent request) {
		sendBroadcast(broadcastIntent(what, fromUri, toPath, request));
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the running worker and drops requests still queued.
		executor.shutdownNow();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
