package com.mivorio.dev542547.app943782;

/**
 * Receives the result of an {@link ArtworkLoader} or {@link AssetFileLoader}, on the main thread.
 */
public interface MetadataCallback {
	/** @param info the tags, or null when they could not be read */
	void onTrackInfo(TrackInfo info);
}
