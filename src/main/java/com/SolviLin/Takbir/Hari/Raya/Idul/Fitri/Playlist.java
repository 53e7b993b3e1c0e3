/*
 * Holds an ordered track list with a current index and a separate permutation for play order,
 * builds it from resource arrays and .m3u assets, and persists it as JSON. Builders fill their
 * items, fromResources on the UI thread and addTracks on a worker that may be cancelled; build()
 * copies the items into a Playlist and shuffles when asked. next and previous map between item
 * index and play position through order. PlaylistStore writes every field, order and currentIndex
 * included, and reads them back into a new Playlist. appContext, set by any builder or store call
 * given a Context, is what readAsset uses.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's list of tracks. The items keep the order of the screen's arrays; next and previous walk
 * a separate play order, which shuffle() re-randomises while the list is in SHUFFLE mode.
 * The activity and the service hold the same Playlist object.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * AUTOMATIC is the only source, so load() fails with FAILED for any other stored name.
	 */
	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/**
	 * Compared ignoring case after trimming in isExpandable, and used as the lowercase switch
	 * label in typeOf.
	 */
	private static final String TYPE_PLAYLIST = "playlist";

	/** The application context, kept for the builders made without one (they read .m3u assets). */
	private static volatile Context appContext;

	public String id;
	public String title;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String ownerClassName;
	/** Null for every list built here, so asset uris are relative to the assets root. */
	public String folder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Never reordered; the constructor keeps the list it is given, so build() hands in a fresh
	 * copy.
	 */
	private final List<AudioItem> items;
	/** order[p] is the index of the item played at position p. */
	private int[] order;
	/**
	 * -1 means no current item; next() and previous() then start from the first or last play
	 * position.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// Starts as the identity permutation, e.g. {0, 1, 2} for three items, so an unshuffled
		// order matches SEQUENTIAL play.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	private static void remember(Context context) {
		if (context != null) {
			// Keeps the application context rather than the caller's, and falls back to the given
			// context when getApplicationContext() returns null.
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	public int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		// Out-of-range indexes, -1 included, give null rather than throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	boolean setCurrentIndex(int index) {
		// An invalid index returns false and leaves the current index unchanged, so -1 can never
		// be set here.
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false while nothing is current.
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by reference, not equals; indexOfUri matches by uri instead.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins when a uri appears twice, and a null uri matches a null entry.
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The play position of the current item: its order slot in SHUFFLE mode, else its index. */
	private int position() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Linear search for the slot holding currentIndex; with currentIndex -1 no slot
			// matches and -1 falls through.
			for (int p = 0; p < order.length; p++) {
				if (order[p] == currentIndex) {
					return p;
				}
			}
		}
		return currentIndex;
	}

	private int itemAt(int position) {
		// Maps a play position back to an item index; in SEQUENTIAL mode the two are the same.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves to the next item in play order; from no current item to the first. At the end it wraps
	 * only for ALL_TRACKS, else it stays and returns false. An AUTOMATIC advance in ONE_TRACK mode
	 * keeps the index.
	 */
	boolean next(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// From no current item the first play position is taken: order[0] in SHUFFLE, index 0
		// otherwise.
		if (currentIndex == -1) {
			currentIndex = itemAt(0);
			return true;
		}
		// ONE_TRACK holds the index only for an automatic advance; a MANUAL next still moves on.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example: four items in SHUFFLE with order {2, 0, 3, 1} and current index 3: its position
		// is 2, p becomes 3, and the next item is index 1.
		int p = position() + 1;
		if (p >= size) {
			// At the last position OFF and ONE_TRACK leave the index as it is and return false;
			// ALL_TRACKS wraps to position 0.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			p = 0;
		}
		currentIndex = itemAt(p);
		return true;
	}

	/** Mirrors next: from no current item to the last; at the start it wraps only for ALL_TRACKS. */
	boolean previous() {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		if (currentIndex == -1) {
			currentIndex = itemAt(size - 1);
			return true;
		}
		// previous takes no AdvanceReason, so ONE_TRACK never holds it in place. Example:
		// SEQUENTIAL, three items, current 0: p is -1, which wraps to 2 only for ALL_TRACKS.
		int p = position() - 1;
		if (p < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			p = size - 1;
		}
		currentIndex = itemAt(p);
		return true;
	}

	/** Re-randomises the play order; getItem's order never moves. */
	void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		// Uses Collections.shuffle's default random source; the current index is untouched, so
		// only its play position moves.
		Collections.shuffle(indexes);
		// order.length equals items.size() because items never grows after construction.
		for (int p = 0; p < order.length; p++) {
			order[p] = indexes.get(p);
		}
	}

	/** Same id (null-safe). */
	boolean isSameAs(Playlist other) {
		return other != null && Objects.equals(id, other.id);
	}

	boolean isIdentical(Object other) {
		// Reference identity only; two lists with equal contents are not identical.
		return this == other;
	}

	/** The same object, or the same items in the same play order. */
	boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int p = 0; p < order.length; p++) {
			// Items are paired by play position, so the same items in two different shuffles
			// differ; each pair is judged by AudioItem.areSame.
			if (!AudioItem.areSame(items.get(order[p]), other.items.get(other.order[p]))) {
				return false;
			}
		}
		return true;
	}

	/** Nothing to do: kept for the callers that run it before comparing lists. */
	public static void refreshState() {
	}

	/** True when some entry of the screen's arrays is of type playlist (an .m3u to expand). */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array, so a type with no matching file is not counted.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// Example: types {"asset", " Playlist "} return true at index 1 after trimming and
			// case folding.
			if (TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim())) {
				return true;
			}
		}
		return false;
	}

	private static String at(String[] values, int i) {
		// Gives an empty string for a null array, an index past its end or a null entry, which
		// lets the four arrays differ in length.
		return values != null && i < values.length && values[i] != null ? values[i] : "";
	}

	private static boolean isWebUrl(String uri) {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** Builds lists from a screen's four parallel arrays, expanding .m3u entries in addTracks. */
	public static class PlaylistBuilder {
		/**
		 * addTracks moves PENDING to RUNNING to FINISHED; cancel() sets CANCELLED from any state,
		 * and addTracks never leaves CANCELLED.
		 */
		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public String id, title, ownerClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/** Volatile, because cancel() comes from the main thread. */
		private volatile State state = State.PENDING;
		/**
		 * Set by expand when an .m3u cannot be read; like state it is volatile, and it makes
		 * build() return null.
		 */
		private volatile boolean failed;

		public PlaylistBuilder(Context context) {
			// Only records the context; id and title stay null unless set on the public fields.
			remember(context);
		}

		public PlaylistBuilder(String id, String title) {
			// Leaves appContext as it is, so .m3u expansion relies on an earlier call having
			// recorded a context.
			this.id = id;
			this.title = title;
		}

		/** One item per index, on the UI thread, without network: playlist entries stay unexpanded. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			remember(context);
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// files sets the count: shorter titles, descriptions or types arrays fill with empty
			// strings, and longer ones are ignored.
			for (int i = 0; i < files.length; i++) {
				// Unlike addTracks, file names are not trimmed and playlist entries are added as
				// single unexpanded items.
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), typeOf(at(types, i), files[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks, reading each playlist entry (an .m3u asset) into its tracks. Runs on
		 * the worker thread, checks for cancellation between entries and lines, and never throws; a
		 * failed read makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only a PENDING builder moves to RUNNING, so a builder cancelled before this call
			// stays CANCELLED and the loop never runs.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// A null files array adds nothing; cancellation is checked before each entry.
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				// Null entries become empty strings; the trim matters because typeOf tests the
				// http prefix and readAsset opens the path exactly as given.
				String file = files[i] != null ? files[i].trim() : "";
				AudioItem.TrackType type = typeOf(at(trackTypes, i), file);
				if (type == AudioItem.TrackType.PLAYLIST) {
					expand(file, at(descriptions, i));
				} else {
					items.add(new AudioItem(file, at(titles, i), at(descriptions, i), type));
				}
			}
			// Only RUNNING becomes FINISHED, so a cancel during the loop is kept and build()
			// returns null.
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
			return this;
		}

		private void expand(String m3u, String description) {
			String text;
			try {
				// A read failure marks the whole build failed but keeps earlier items, and
				// addTracks still goes on to the later entries.
				text = readAsset(m3u);
			} catch (IOException e) {
				failed = true;
				return;
			}
			String extTitle = null;
			// Splits on LF or CRLF, so files with either line ending parse alike.
			for (String line : text.split("\r?\n")) {
				if (isCancelled()) {
					return;
				}
				line = line.trim();
				// An #EXTINF line titles only the next uri line, with the text after its first
				// comma: "#EXTINF:123,Track One" gives "Track One".
				if (line.startsWith("#EXTINF")) {
					int comma = line.indexOf(',');
					extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String uri = line;
					String name = extTitle;
					// Without a title the uri's last path segment is used, e.g. "audio/a.mp3"
					// gives "a.mp3"; if that is null, the uri itself becomes the title.
					if (name == null || name.length() == 0) {
						name = Uri.parse(uri).getLastPathSegment();
					}
					// Each track's type comes from its own prefix, while the playlist entry's
					// description is shared by all its tracks.
					items.add(new AudioItem(uri, name != null ? name : uri, description,
							isWebUrl(uri) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
					// Cleared so that one #EXTINF title names one track only.
					extTitle = null;
				}
			}
		}

		private static String readAsset(String path) throws IOException {
			// appContext stays null until a builder made with a Context, fromResources or a
			// PlaylistStore call has run; this IOException then sets failed.
			if (appContext == null) {
				throw new IOException("No context to read asset " + path);
			}
			// Asset paths are relative to the assets root, and try-with-resources closes the
			// stream even when reading fails.
			try (InputStream in = appContext.getAssets().open(path)) {
				return readAll(in);
			}
		}

		/** Returns null when cancelled or when an .m3u could not be read. */
		public Playlist build() {
			if (isCancelled() || failed) {
				return null;
			}
			// Copies the items, so later addTracks calls on this builder leave a built Playlist
			// unchanged.
			Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
			// Null settings fall back to the Playlist defaults.
			playlist.source = source != null ? source : PlaylistSource.AUTOMATIC;
			playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			playlist.ownerClassName = ownerClassName;
			// The shuffled order is made here; a SEQUENTIAL list keeps the identity order.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** The types asset, url, stream and playlist; empty or unknown is url for http(s), else asset. */
		private static AudioItem.TrackType typeOf(String type, String file) {
			String t = type.trim().toLowerCase(java.util.Locale.US);
			switch (t) {
				case "asset":
					return AudioItem.TrackType.ASSET;
				case "url":
					return AudioItem.TrackType.URL;
				case "stream":
					return AudioItem.TrackType.STREAM;
				case TYPE_PLAYLIST:
					return AudioItem.TrackType.PLAYLIST;
				default:
					return isWebUrl(file) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
			}
		}
	}

	/**
	 * Reads the whole stream into memory and decodes it as UTF-8; it never closes the stream,
	 * which its callers do with try-with-resources.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Saves a list to, and loads it from, a JSON file in the app's private files. */
	public static class PlaylistStore {
		/**
		 * load goes from LOADING to FINISHED or FAILED and save from SAVING to FINISHED or FAILED;
		 * the class itself never sets CANCELLED, which comes from outside through the public
		 * field.
		 */
		public enum LoadState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/**
		 * Milliseconds since the epoch at the last save, restored by load.
		 */
		public long timestamp;

		/**
		 * Null until a load succeeds or the one-argument constructor supplies it; save reads its
		 * fields, so it must be set first.
		 */
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is absent and another IOException on a read
		 * error; a corrupt file sets FAILED. A CANCELLED state set meanwhile is kept.
		 */
		public void load(Context context, String filename) throws IOException {
			remember(context);
			state = LoadState.LOADING;
			// Relative to getFilesDir(), the same place save writes to.
			File file = new File(context.getFilesDir(), filename);
			String text;
			try (InputStream in = new FileInputStream(file)) {
				text = readAll(in);
			} catch (IOException e) {
				// A cancel made during the read is not overwritten with FAILED.
				if (state != LoadState.CANCELLED) {
					state = LoadState.FAILED;
				}
				throw e;
			}
			// After a cancel the text is read but never parsed, and playlist keeps its old value.
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// getLong, getString and getJSONArray throw JSONException on a missing key while
				// optString gives an empty string, so uri and type are required and the text
				// fields are optional.
				timestamp = json.getLong("timestamp");
				List<AudioItem> items = new ArrayList<>();
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
							AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					items.add(item);
				}
				Playlist p = new Playlist(json.isNull("id") ? null : json.getString("id"),
						json.isNull("title") ? null : json.getString("title"), items);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.ownerClassName = json.isNull("ownerClassName") ? null : json.getString("ownerClassName");
				p.folder = json.isNull("folder") ? null : json.getString("folder");
				JSONArray order = json.getJSONArray("order");
				// Keeps order at exactly one slot per item: for three items an order of two
				// entries fails here.
				if (order.length() != items.size()) {
					throw new JSONException("order has " + order.length() + " entries for " + items.size() + " items");
				}
				for (int i = 0; i < order.length(); i++) {
					p.order[i] = order.getInt(i);
				}
				// An invalid saved index, -1 included, leaves the new list with no current item.
				p.setCurrentIndex(json.getInt("currentIndex"));
				// playlist is replaced only after every field has parsed, so a failed parse keeps
				// the previous one.
				playlist = p;
				if (state != LoadState.CANCELLED) {
					state = LoadState.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
				if (state != LoadState.CANCELLED) {
					state = LoadState.FAILED;
				}
			}
		}

		public Playlist getPlaylist(Context context) {
			// The context only feeds remember; the result is whatever load or the constructor set,
			// possibly null.
			remember(context);
			return playlist;
		}

		/** Writes a temp file and renames it over the target; a CANCELLED set meanwhile is ignored. */
		public void save(Context context, String filename) throws IOException {
			remember(context);
			state = LoadState.SAVING;
			// The timestamp is taken before writing, so it changes even when the save fails.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// Null fields are written as JSON null, so load's isNull checks restore them as
				// null.
				json.put("id", playlist.id != null ? playlist.id : JSONObject.NULL);
				json.put("title", playlist.title != null ? playlist.title : JSONObject.NULL);
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("ownerClassName", playlist.ownerClassName != null ? playlist.ownerClassName : JSONObject.NULL);
				json.put("folder", playlist.folder != null ? playlist.folder : JSONObject.NULL);
				// A currentIndex of -1 is saved as it is and restores to no current item.
				json.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				json.put("order", order);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					// org.json's put with a null value removes the key, so a null title,
					// description, artist, album or year is left out and load reads it back as an
					// empty string.
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("type", item.type.name());
					items.put(o);
				}
				json.put("items", items);
				File target = new File(context.getFilesDir(), filename);
				// The target is replaced only by a fully written temp file, so a failure while
				// writing leaves the old file in place.
				File temp = new File(context.getFilesDir(), filename + ".tmp");
				try (FileOutputStream out = new FileOutputStream(temp)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (!temp.renameTo(target)) {
					// After a failed rename the temp file is removed and the target stays as it
					// was.
					temp.delete();
					throw new IOException("Could not rename " + temp + " to " + target);
				}
				state = LoadState.FINISHED;
			} catch (JSONException | IOException e) {
				state = LoadState.FAILED;
				// JSONException is wrapped so that callers handle only IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
