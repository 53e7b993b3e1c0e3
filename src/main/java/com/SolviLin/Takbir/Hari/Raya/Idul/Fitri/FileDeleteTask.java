/*
 * Runs the deletions on an AsyncTask worker and hands one combined result to the callback on the
 * main thread.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread; success means every one of them is gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			file.delete();
			// Success is judged by whether the file still exists, not by delete()'s return, so a
			// path that never existed counts as deleted and one leftover file makes the result
			// false.
			success &= !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
