package com.mivorio.dev542547.app943782;

/**
 * A callback that shows the track info once the stream info is loaded, and
 * remembers the stream url for some error codes.
 */
final class PlaylistItemLoadCallback implements ShoutcastInfoLoader.LoadListener {

	final Audio504002 owner;
	final AudioItem item;
	
	/**
	 * Each callback is bound to one item, and that item is the one shown when the stream info
	 * arrives.
	 */
	PlaylistItemLoadCallback(Audio504002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev542547.app943782.ShoutcastInfoLoader.LoadListener#onLoaded(com.mivorio.dev542547.app943782.StreamInfo)
	 */
	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev542547.app943782.ShoutcastInfoLoader.LoadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int errorCode) {
		// only these two error codes keep the url
		if (errorCode == -3 || errorCode == -1) {
			// The url is overwritten on each matching error; other codes leave the previous
			// url in place.
			owner.lastBadHtml = url;
		}
	}
}
