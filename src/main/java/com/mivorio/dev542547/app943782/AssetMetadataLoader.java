/*
 * Reads an asset's tags with MediaMetadataRetriever off the main thread and hands the parsed
 * TrackInfo, or null, to the callback on the main thread.
 */
package com.mivorio.dev542547.app943782;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (uncompressed) asset. execute(descriptor) takes an open descriptor
 * and closes it; the result goes to the callback from onPostExecute, null when the tags could not
 * be read.
 */
public class AssetMetadataLoader extends BackgroundLoader<AssetFileDescriptor, TrackInfo> {
	private final MetadataCallback callback;

	public AssetMetadataLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor is a slice of the app package, so the start offset and length
			// limit the read to this one asset.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both cleanups sit in finally, so neither the retriever nor the descriptor stays open
			// after a success or a failure.
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
			try {
				descriptor.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
