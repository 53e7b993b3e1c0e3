/*
 * Reads one asset's tags. doInBackground points a MediaMetadataRetriever at the byte range the
 * descriptor covers, reads the tags, and always releases the retriever and closes the descriptor.
 * onPostExecute hands the result to the callback, which is null when reading failed, and
 * onCancelled closes the descriptor as well.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset track's tags through its AssetFileDescriptor, which it closes when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;
	/**
	 * Volatile, so the descriptor stored in doInBackground is visible to onCancelled even when
	 * that runs on another thread.
	 */
	private volatile AssetFileDescriptor descriptor;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor can point into a
			// larger file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			close(descriptor);
		}
	}

	@Override
	protected void onCancelled(TrackInfo info) {
		close(descriptor);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/** The artist, album and year, the tags the track-info dialog shows. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes an empty string and a present one is trimmed, so " 1999 " becomes
		// "1999".
		return value != null ? value.trim() : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing left to free
		}
	}

	private static void close(AssetFileDescriptor fd) {
		if (fd != null) {
			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
