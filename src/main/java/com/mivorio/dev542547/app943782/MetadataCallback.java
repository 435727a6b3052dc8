package com.mivorio.dev542547.app943782;

/**
 * Receives the result of a {@link MetadataLoader} or {@link AssetMetadataLoader}, on the main thread.
 */
public interface MetadataCallback {
	/** @param info the tags, or null when they could not be read */
	void onTrackInfo(TrackInfo info);
}
