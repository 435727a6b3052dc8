/*
 * Plain mutable record of one cache entry: its state, downloaded flag, file name, saved position
 * and path. The package-private copy constructor copies every field, which is how AudioCacheMap
 * hands out detached copies.
 */
package com.mivorio.dev542547.app943782;

/**
 * One cache entry. AudioCacheMap keeps the live entries and hands out copies, so an item read by
 * a screen never changes under it.
 */
public class CacheItem {

	/** Persisted and broadcast by name(), so the spellings must stay. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * A new entry starts in NONE with no file.
	 */
	public CacheState state = CacheState.NONE;
	/** The file is in the cache. */
	public boolean downloaded;
	/** Last segment of the file's path, or "" when the entry has no file. */
	public String fileName = "";
	/** Saved playback position. */
	public int progress;
	/** Absolute path of the cached file, or "". */
	String path = "";

	CacheItem() {
	}

	/**
	 * All five fields are copied; the strings are shared, which is harmless because String is
	 * immutable.
	 */
	CacheItem(CacheItem other) {
		state = other.state;
		downloaded = other.downloaded;
		fileName = other.fileName;
		progress = other.progress;
		path = other.path;
	}

	/** A new item with no file in state NONE, for a URI without an entry. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
