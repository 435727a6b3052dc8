/*
 * Immutable tag values read from a MediaMetadataRetriever. Nulls become empty text, so callers
 * need no null checks.
 */
package com.mivorio.dev542547.app943782;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A missing tag is "".
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year) {
		// extractMetadata returns null for a key the file lacks; each field falls back to "" here.
		this.title = title != null ? title : "";
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// The retriever is not released here; whoever set its data source must release it.
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
