/*
 * Runs as a foreground IntentService that saves one shared cache map to disk. Each start first
 * goes foreground, then onHandleIntent runs on the service's worker thread. It looks up the map
 * that AudioCacheService holds under the FILENAME extra, writes it to the app-private file of that
 * name and answers with a local broadcast. The answer always carries the file name back, so a
 * receiver can tell which save finished.
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app-private file of that
 * name, and answers SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

	/** Apart from AudioCacheService's R.id.audio_download_notification. */
	static final int NOTIFICATION_ID = 5001;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The small notification the saver and the updater show while they run. */
	static Notification foregroundNotification(Context context) {
		// Has no title or text. AudioCacheUpdater uses the same builder, so a change here changes
		// both notifications.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}

	/** Started with startForegroundService, so every start goes foreground at once. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		// super queues the intent; onHandleIntent then runs it on the worker thread, one request
		// at a time.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		// Starts as ERROR and becomes SAVED only once writeTo returns. A missing map and an
		// IOException therefore both answer ERROR.
		String action = "com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory.
				map.writeTo(getFileStreamPath(filename));
				action = "com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(action);
		// Every category on an intent must also be in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
