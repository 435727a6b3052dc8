/*
 * Each execute runs one tag read: doInBackground opens the URL in a MediaMetadataRetriever, parses
 * it with TrackInfo.read and releases the retriever on every path. onPostExecute then passes that
 * TrackInfo, or null, to the callback given at construction.
 */
package com.mivorio.dev542547.app943782;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. execute(url); the result goes to the callback from
 * onPostExecute, null when the file could not be read.
 */
public class MetadataLoader extends BackgroundLoader<String, TrackInfo> {
	private final MetadataCallback callback;

	public MetadataLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map is empty. A bad or unreachable source throws a RuntimeException here,
			// and the catch below turns it into the null result.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
