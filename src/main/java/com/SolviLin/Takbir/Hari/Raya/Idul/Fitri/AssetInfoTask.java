package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads an asset track's tags through its AssetFileDescriptor, which it closes when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;
	private volatile AssetFileDescriptor descriptor;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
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

	/** Artist falls back to the album artist, then the author; year to the first 4 digits of the date. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = first(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
		info.album = first(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = first(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (info.year.length() == 0) {
			Matcher m = Pattern.compile("\\d{4}")
					.matcher(first(retriever, MediaMetadataRetriever.METADATA_KEY_DATE));
			if (m.find()) {
				info.year = m.group();
			}
		}
		return info;
	}

	private static String first(MediaMetadataRetriever retriever, int... keys) {
		for (int key : keys) {
			String value = retriever.extractMetadata(key);
			if (value != null && value.trim().length() > 0) {
				return value.trim();
			}
		}
		return "";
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
