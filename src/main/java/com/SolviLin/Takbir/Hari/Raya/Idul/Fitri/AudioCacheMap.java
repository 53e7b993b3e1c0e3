/*
 * Holds per-URI cache records in first-insertion order and guards every access to items with the
 * instance lock, since several threads share one map. Mutators go through obtain, so setting any
 * field on an unknown URI creates its record. Getters fall back to CacheItem.empty(), NONE or ""
 * without inserting. The same content travels two ways: toJson and fromJson for the file that
 * AudioCacheSaver and AudioCacheLoader handle, and writeToParcel and CREATOR for intent extras.
 * Both write the six fields per item in one fixed order.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks of one screen, by audio URI. Mutators create a missing item, getters never
 * insert. The listener hears each real state change, outside the lock, and is not parcelled.
 */
public class AudioCacheMap implements CacheQueryTask, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps the order in which URIs were first added, and JSON and parcels write and
	 * restore the items in that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers must hold the lock. The exceptions are fromJson and createFromParcel, whose map is
	 * not yet visible to any other thread.
	 */
	private CacheItem obtain(String audioUri) {
		CacheItem item = items.get(audioUri);
		if (item == null) {
			item = new CacheItem();
			item.uri = audioUri;
			items.put(audioUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String audioUri) {
		CacheItem item = items.get(audioUri);
		return item != null ? item : CacheItem.empty();
	}

	/** The app's cache folder on external storage (what Context.getExternalCacheDir gives). */
	@Override
	public synchronized String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.SolviLin.Takbir.Hari.Raya.Idul.Fitri/cache/audio").getPath();
	}

	@Override
	public synchronized boolean hasItem(String audioUri) {
		return items.containsKey(audioUri);
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String audioUri, int progress) {
		obtain(audioUri).progress = progress;
	}

	@Override
	public void setItemStatusDetail(String audioUri, int progress, CacheItem.CacheState newStatus) {
		// Progress is set under the lock, and setStatus then takes the lock again itself so the
		// listener still runs outside it. Between the two steps another thread can see the new
		// progress with the old state.
		synchronized (this) {
			obtain(audioUri).progress = progress;
		}
		setStatus(audioUri, newStatus);
	}

	@Override
	public void setStatus(String audioUri, CacheItem.CacheState newStatus) {
		StatusListener toCall;
		synchronized (this) {
			CacheItem item = obtain(audioUri);
			// An unchanged state returns early without calling the listener, so repeated reports
			// of one state give a single callback.
			if (item.state == newStatus) {
				return;
			}
			item.state = newStatus;
			// The listener is read under the lock but called after the lock is released, so the
			// callback never runs while this map's monitor is held.
			toCall = listener;
		}
		if (toCall != null) {
			toCall.onStatusChanged(audioUri, newStatus);
		}
	}

	/** An item is cached while it is marked playable and has a file path. */
	@Override
	public synchronized boolean isCached(String audioUri) {
		CacheItem item = items.get(audioUri);
		// Both conditions are needed. For example, playable true with filePath "" does not count
		// as cached.
		return item != null && item.playable && item.filePath.length() > 0;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String audioUri) {
		CacheItem item = items.get(audioUri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String audioUri) {
		CacheItem item = items.get(audioUri);
		return item != null ? item.filePath : "";
	}

	@Override
	public synchronized void setFilePath(String audioUri, String filePath) {
		obtain(audioUri).filePath = filePath;
	}

	@Override
	public synchronized String getTempPath(String audioUri) {
		CacheItem item = items.get(audioUri);
		return item != null ? item.tempPath : "";
	}

	/**
	 * A path in the cache folder named after the URI, so one track always gets the same file and a
	 * repeated request cannot point the item at a file nobody writes.
	 */
	@Override
	public synchronized String createTempPath(String audioUri) {
		// nameUUIDFromBytes gives a name-based (MD5) UUID. Equal URIs therefore always map to the
		// same 36-character name, and no characters of the URI reach the file name.
		String name = UUID.nameUUIDFromBytes(audioUri.getBytes(StandardCharsets.UTF_8)).toString();
		CacheItem item = obtain(audioUri);
		// This overwrites any earlier tempPath, but because the name is derived from the URI the
		// value comes out the same each time.
		item.tempPath = new File(getCacheDirPath(), name).getPath();
		return item.tempPath;
	}

	@Override
	public synchronized void setPlayable(String audioUri, boolean playable) {
		obtain(audioUri).playable = playable;
	}

	/** The map as the JSON text AudioCacheSaver writes. */
	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		// Each record becomes one JSON object with the state stored by enum name, so renaming a
		// CacheState constant makes files written earlier fail to load.
		for (CacheItem item : items.values()) {
			array.put(new JSONObject().put("uri", item.uri).put("filePath", item.filePath)
					.put("tempPath", item.tempPath).put("state", item.state.name())
					.put("playable", item.playable).put("progress", item.progress));
		}
		return array.toString();
	}

	/** Reads what toJson wrote; AudioCacheLoader calls it. */
	static AudioCacheMap fromJson(String json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// A URI that appears twice reuses its record through obtain, so the later entry's
			// values win.
			CacheItem item = map.obtain(o.getString("uri"));
			item.filePath = o.getString("filePath");
			item.tempPath = o.getString("tempPath");
			// valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
			// catches and reports as ERROR.
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.playable = o.getBoolean("playable");
			item.progress = o.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Writes the count first, then six values per item; createFromParcel must read them back
		// in exactly this order.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeString(item.uri);
			out.writeString(item.filePath);
			out.writeString(item.tempPath);
			out.writeString(item.state.name());
			out.writeInt(item.playable ? 1 : 0);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the size written first, so a count of 0 gives an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = map.obtain(in.readString());
				item.filePath = in.readString();
				item.tempPath = in.readString();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.playable = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
