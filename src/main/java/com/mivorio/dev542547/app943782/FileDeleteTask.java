/*
 * Deletes every given path on a background thread, then calls the listener once on the main thread
 * with the combined result.
 */
package com.mivorio.dev542547.app943782;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteTaskListener {
		void onComplete(boolean success);
	}

	/**
	 * Must be non-null, since onPostExecute calls it without a check.
	 */
	private final DeleteTaskListener listener;

	public FileDeleteTask(DeleteTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= keeps deleting after a failure, and one failure makes the whole result false. No
			// paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	}
}
