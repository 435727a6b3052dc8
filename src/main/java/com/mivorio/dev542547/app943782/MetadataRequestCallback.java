/*
 * Passes one ShoutcastInfoLoader outcome for a fixed AudioItem to Audio504012. A loaded StreamInfo
 * goes to showTrackInfo with that item, and the failing URL of some errors is stored in
 * lastBadHtml.
 */
package com.mivorio.dev542547.app943782;

final class MetadataRequestCallback implements ShoutcastInfoLoader.LoadListener {
final Audio504012 owner;
    final AudioItem item;

    MetadataRequestCallback(Audio504012 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onLoaded(final StreamInfo loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the URL; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) owner.lastBadHtml = url;
    }
}
