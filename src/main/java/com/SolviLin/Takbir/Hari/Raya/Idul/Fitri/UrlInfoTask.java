/*
 * Reads a track's tags off the main thread through AssetInfoTask's helpers. The result, or null on
 * failure, goes to the callback on the main thread.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a URL track's tags, as AssetInfoTask does for assets. */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public UrlInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed. A RuntimeException from a bad source becomes null,
			// and the retriever is released on every path.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
