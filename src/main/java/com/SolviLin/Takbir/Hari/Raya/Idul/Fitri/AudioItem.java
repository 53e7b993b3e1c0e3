/*
 * Describes a track by URI, display texts and TrackType, and travels between screens and
 * AudioService as a parcel. Identity is the URI plus the type, never the texts. isSameAs and
 * areSame decide whether a play request refers to the track that is already loaded.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Parcelable only: were it Serializable too, putExtra(String, AudioItem)
 * would be ambiguous.
 */
public class AudioItem implements Parcelable {

	/** asset, web URL, live stream, or an expandable .m3u playlist. */
	public enum TrackType {
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String uri = "", title = "", description = "", artist = "", album = "", year = "";
	public TrackType type = TrackType.ASSET;

	public AudioItem() {
	}

	/**
	 * Null texts become "", so callers can check length without null tests; type is kept as given.
	 */
	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable() {
		// Both checks must pass, so a STREAM item with an http URI is not downloadable and never
		// looked up in the offline cache.
		return type == TrackType.URL && isWebUrl();
	}

	public boolean isSameAs(AudioItem other) {
		// An empty URI never matches, so two blank items are different tracks unless they are the
		// very same reference.
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Identical references, including two nulls, count as the same.
		return a == b || (a != null && a.isSameAs(b));
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match createFromParcel, and type is written by enum name.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
