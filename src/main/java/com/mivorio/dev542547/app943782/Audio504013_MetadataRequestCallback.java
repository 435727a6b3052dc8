/*
 * The listener the owner gives ShoutcastInfoLoader for one item: a result goes to showTrackInfo
 * with that item, and codes -3 and -1 record the url in the owner's lastBadHtml.
 */
package com.mivorio.dev542547.app943782;

/** Receives the stream status that {@link Audio504013} asks for its track-info dialog. */
final class Audio504013_MetadataRequestCallback implements ShoutcastInfoLoader.LoadListener {
	/** Reference to the containing class. */
	final Audio504013 owner;
	final AudioItem item;

	/**
	 * The item is fixed when the listener is built, so any result belongs to the track that was
	 * asked about.
	 */
	Audio504013_MetadataRequestCallback(Audio504013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo result) {
		// A successful result is passed straight to the owner for display.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url. Other errors are dropped.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = url;
		}
	}


}
