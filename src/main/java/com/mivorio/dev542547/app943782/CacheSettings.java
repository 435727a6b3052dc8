/*
 * Process-wide cache switches held in static fields. They reset to these defaults when the process
 * starts and are read without a Context.
 */
package com.mivorio.dev542547.app943782;

import android.os.Environment;

/**
 * Cache switches. Static, as the cache map and the screens' sync tasks have no Context to read
 * settings with.
 */
public class CacheSettings {

	/**
	 * Package-private, so only code in this package can turn caching off.
	 */
	static boolean cachingEnabled = true;
	/** Off: queued entries are not downloaded again on their own. */
	static boolean autoDownloadEnabled = false;

	/** Caching is on and external storage, which holds the cached files, is mounted. */
	public static boolean isStorageAvailable() {
		return cachingEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
