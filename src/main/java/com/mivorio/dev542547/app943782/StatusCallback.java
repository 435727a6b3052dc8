/*
 * Listener for cache entries, called with an entry's source URI and its new state.
 */
package com.mivorio.dev542547.app943782;

/**
 * Told of every change to a cache entry, with the entry's state after the change.
 */
public interface StatusCallback {
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
