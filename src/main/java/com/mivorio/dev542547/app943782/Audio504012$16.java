package com.mivorio.dev542547.app943782;

final class Audio504012$16 implements DownloadManager.LoadListener {
final Audio504012 owner;
    final AudioItem item;

    Audio504012$16(Audio504012 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onResult(final LoadResult loadResult) {
		Audio504012.access$2900(owner, item, loadResult);
	}

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the URL; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) owner.lastMetadataHtml = url;
    }
}
