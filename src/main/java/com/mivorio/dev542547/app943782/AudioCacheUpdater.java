/*
 * Runs as a foreground IntentService that marks one key as downloaded in a cache file. On the
 * worker thread it picks the map: the one registered in memory, else the one read from the file,
 * else a new empty map. It sets the key's path, downloaded flag and DOWNLOADED state on that map
 * and writes it back to the file. It then broadcasts SAVED or ERROR, carrying a copy of every
 * request extra.
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in a cache file that is no longer current
 * (AUDIO_CACHE_FILENAME). The map registered under that name is changed when there is one, so a
 * later save of it keeps the change; otherwise the file is read, or a new map begun. The file is
 * then written. The answer, SAVED or ERROR, carries all the request's extras, so AUTOPLAY and its
 * PendingIntent reach AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

	/** Apart from AudioCacheSaver's, so each can stop without removing the other's. */
	static final int NOTIFICATION_ID = 5002;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/** Started with startForegroundService, so every start goes foreground at once. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.AUDIO_CACHE_FILENAME");
		String fromUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.PATH");
		// Becomes SAVED only after writeTo succeeds. Any IOException, whether from reading or
		// writing, leaves ERROR.
		String action = "com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.ERROR";
		try {
			File file = getFileStreamPath(filename);
			// The in-memory map is preferred so the change also lands in the object that
			// AudioCacheSaver will later write.
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map == null) {
				try {
					// Only FileNotFoundException falls back to a new map. Any other read failure
					// reaches the outer catch, so nothing is written and the answer is ERROR.
					map = AudioCacheMap.readFrom(file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// The path goes in first, then the flag, then the state. All three change the same key
			// in the chosen map before the single write.
			map.setPath(fromUri, path);
			map.setDownloaded(fromUri, true);
			map.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
			map.writeTo(file);
			action = "com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, including KEY, PATH and AUDIO_CACHE_FILENAME, so the
		// receiver can match the answer to its request.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
