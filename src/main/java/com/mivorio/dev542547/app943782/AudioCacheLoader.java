/*
 * Handles each request on IntentService's single worker thread, so one request runs to its end
 * before the next starts. A request reads one cache file, registers the map it yields with
 * AudioCacheService and announces the outcome by local broadcast; on FILE_NOT_FOUND or ERROR,
 * nothing is registered.
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name before answering LOADED. A missing file answers
 * FILE_NOT_FOUND, a file that cannot be read ERROR. Every answer carries MERGE_AND_DELETE as it
 * came. Loads run one at a time in the order asked, so a merge asked after a load follows it.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
		String action;
		try {
			// getFileStreamPath resolves the name in the app's private files folder, and readFrom
			// throws FileNotFoundException when the file is missing there.
			AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
			action = "com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filter to get this answer.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
