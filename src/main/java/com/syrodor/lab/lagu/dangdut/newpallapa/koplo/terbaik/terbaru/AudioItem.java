package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file under the playlist's folder, a remote file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track type, written in the track types array as "asset", "file" or "stream".
	 */
	public enum Type {
		ASSET,
		FILE,
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// An unknown or missing type string is read from the file entry: a URL is a remote file,
		// anything else an asset.
		static Type fromString(String typeName, String url) {
			for (Type type : values()) {
				// The match ignores case, so "Stream" gives STREAM. A null typeName matches
				// nothing and falls through.
				if (type.name().equalsIgnoreCase(typeName)) {
					return type;
				}
			}
			return (url != null && url.contains("://")) ? FILE : ASSET;
		}
	}

	/**
	 * Every caller of empty() gets this one instance. Its fields are public, so a change made
	 * through one caller shows in all of them.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	// A remote file or stream that can be downloaded into the cache, keyed by its URL.
	public boolean isCacheable() {
		if (isAsset() || url == null) {
			return false;
		}
		String lower = url.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	// An item with an address others can open, so sharing it includes the URL.
	public boolean isLink() {
		return !isAsset() && url != null && url.contains("://");
	}

	/**
	 * Only type, url and title are compared. Description, artist, album and year are ignored.
	 */
	public boolean isSameAs(AudioItem other) {
		if (other == this) {
			return true;
		}
		return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == b) || (a != null && a.isSameAs(b));
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel: url, title, description, artist, album,
		// year, then the type name.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Constructor arguments are evaluated left to right, so these reads get url, title and
			// description in order. The type is replaced below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.ASSET);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
