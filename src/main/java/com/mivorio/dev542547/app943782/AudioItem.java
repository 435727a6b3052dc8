/*
 * Immutable track value that passes between the screens and AudioService as a Parcelable. What a
 * track can do depends on its type together with its url's scheme: parse picks the type, and
 * isRemote decides shareable and cacheable. isSame defines identity by type, url and title. The
 * NONE sentinel is excluded by reference, so it matches nothing.
 */
package com.mivorio.dev542547.app943782;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist, made from one index of a screen's four parallel arrays (or from one
 * episode of a podcast feed). The url is an asset path relative to the playlist folder or an
 * http(s) URL, and it is also the cache key.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, parsed from the track types array.
	 */
	public enum ItemType {
		/**
		 * Parcels carry the name(), not the ordinal. Reordering the constants is harmless, but
		 * renaming one breaks reading a parcel written with the old name.
		 */
		ASSET, FILE, STREAM, PODCAST;

		/** A live stream: Shoutcast info, never cached, never set as a sound. */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Trimmed and case-insensitive. An unknown or empty kind is FILE for an http(s) URL and
		 * ASSET otherwise.
		 */
		static ItemType parse(String kind, String url) {
			if (kind != null) {
				// Example: " podcast " becomes "PODCAST" and returns PODCAST.
				String name = kind.trim().toUpperCase(Locale.ROOT);
				for (ItemType type : values()) {
					if (type.name().equals(name)) {
						return type;
					}
				}
			}
			return isRemote(url) ? FILE : ASSET;
		}
	}

	/** Shared "no item"; it matches no item, itself included. */
	private static final AudioItem NONE = new AudioItem("", "", "", ItemType.ASSET);

	public final String url;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final ItemType type;

	/**
	 * Items made here always have empty artist, album and year; the parcel copies whatever the
	 * source item held.
	 */
	AudioItem(String url, String title, String description, ItemType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.artist = "";
		this.album = "";
		this.year = "";
		this.type = type;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so the two methods must change together.
	 */
	private AudioItem(Parcel in) {
		url = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// valueOf throws for a name that no constant has.
		type = ItemType.valueOf(in.readString());
	}

	public static AudioItem none() {
		return NONE;
	}

	/** The file is in the APK assets, at folder + "/" + url. */
	public boolean isAsset() {
		return type == ItemType.ASSET;
	}

	/** The URL may be appended to the share text: a remote http(s) URL. */
	public boolean isShareable() {
		return isRemote(url);
	}

	/** Can be downloaded to the cache: a remote audio URL. Callers exclude live streams. */
	public boolean isCacheable() {
		return isRemote(url) && type != ItemType.ASSET && type != ItemType.PODCAST;
	}

	/** Same track: same url, title and type. False for null and for none(). */
	public boolean matches(AudioItem other) {
		return isSame(this, other);
	}

	/** The rule of matches(), with either side possibly null. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// NONE is compared by reference, so an equal-looking item built separately is not treated
		// as "none".
		if (a == null || b == null || a == NONE || b == NONE) {
			return false;
		}
		// The description, artist, album and year are not compared.
		return a.type == b.type && equal(a.url, b.url) && equal(a.title, b.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static boolean isRemote(String url) {
		if (url == null) {
			return false;
		}
		String lower = url.trim().toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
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
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
