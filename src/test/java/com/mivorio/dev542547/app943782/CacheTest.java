package com.mivorio.dev542547.app943782;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 8: the download cache, through AudioCacheService's intents and bound methods and
 * FileDownloader, against the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String PREFIX = "com.mivorio.dev542547.app943782.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String REMOTE = "http://localhost:8000/remote.ogg";
	private static final String[] BROADCASTS = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
		"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
		"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
		"FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final List<Service> services = new ArrayList<Service>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private MediaServer server;
	private Device device;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = MediaServer.start(new File("stubs/media"), 8000);
		device = new Device();
		IntentFilter filter = new IntentFilter();
		for (String action : BROADCASTS) filter.addAction(PREFIX + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		cache = bind(device.service(AudioCacheService.class));
		services.add(cache);
		services.add(device.service(FileDownloader.class));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The broadcast manager outlives the test: no service may go on listening.
		for (Service service : services) service.onDestroy();
		server.stop();
	}

	@Test
	public void downloadFetchesIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
		start("DOWNLOAD", EXTRA + "FROM_URI", REMOTE);
		File file = new File(await("AudioCache.broadcast.DOWNLOADED", REMOTE).getStringExtra(EXTRA + "TO_PATH"));
		byte[] remote = Files.readAllBytes(new File("stubs/media/remote.ogg").toPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/audio_cache"),
				file.getParentFile());
		assertArrayEquals(remote, Files.readAllBytes(file.toPath()));
		Intent progress = await("FileDownloader.broadcast.PROGRESS", REMOTE);
		assertEquals(remote.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(remote.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertTrue(cache.isCached(REMOTE));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(REMOTE).state);

		start("DOWNLOAD", EXTRA + "FROM_URI", REMOTE);
		assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE", REMOTE).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelOfARunningDownloadAnswersCancelled() throws Exception {
		String stream = "http://localhost:8000/stream";
		start("DOWNLOAD", EXTRA + "FROM_URI", stream);
		await("AudioCache.broadcast.DOWNLOADING", stream);
		cache.cancelDownload(stream);
		await("FileDownloader.broadcast.CANCELLED", stream);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(stream).state);
		assertFalse(cache.isCached(stream));
	}

	@Test
	public void htmlAnswerAndMissingFileAreErrors() throws Exception {
		String html = "http://localhost:8000/7.html";
		String missing = "http://localhost:8000/missing.ogg";
		start("DOWNLOAD", EXTRA + "FROM_URI", html);
		start("DOWNLOAD", EXTRA + "FROM_URI", missing);
		String htmlError = await("FileDownloader.broadcast.ERROR", html).getStringExtra(EXTRA + "ERROR_MESSAGE");
		String missingError = await("FileDownloader.broadcast.ERROR", missing).getStringExtra(EXTRA + "ERROR_MESSAGE");
		assertTrue(htmlError, htmlError.contains("text/html"));
		assertTrue(missingError, missingError.contains("404"));
		// The cache passes the message on, and keeps no file.
		await("AudioCache.broadcast.ERROR", htmlError);
		await("AudioCache.broadcast.ERROR", missingError);
		for (String url : new String[] {html, missing}) {
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
			assertFalse(new File(cache.getFilePath(url)).exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		start("DOWNLOAD", EXTRA + "FROM_URI", REMOTE);
		String path = await("AudioCache.broadcast.DOWNLOADED", REMOTE).getStringExtra(EXTRA + "TO_PATH");
		start("DELETE", EXTRA + "FROM_URI", REMOTE);
		assertEquals(path, await("AudioCache.broadcast.DELETED", REMOTE).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(REMOTE));
	}

	@Test
	public void savedCacheIsRestoredByANewInstanceAndAnOldFileFoldedIn() throws Exception {
		String current = "audio_cache.dat";
		String old = "Audio503990_cache.dat";
		String oldUrl = "http://localhost:8000/episode1.ogg";
		// An old cache file with one entry, and the current one with another.
		cache.setProgress2(oldUrl, 777);
		start("SAVE_CACHE", EXTRA + "FILENAME", old);
		await("AudioCache.broadcast.SAVED", old);
		cache.switchCache(current);
		await("AudioCache.broadcast.ERROR", ""); // it has no file yet
		cache.setProgress2(REMOTE, 1234);
		start("SAVE_CACHE", EXTRA + "FILENAME", "");
		await("AudioCache.broadcast.SAVED", current);

		// A new process: the service's map registry starts empty.
		cache.onDestroy();
		AudioCacheService.registerMap(current, null);
		AudioCacheService.registerMap(old, null);
		AudioCacheService next = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		services.add(next);
		next.switchCache(current);
		await("AudioCache.broadcast.LOADED", current);
		assertEquals(1234, next.getItem(REMOTE).progress);
		assertFalse(next.hasEntry(oldUrl));

		next.mergeCache(old);
		await("AudioCache.broadcast.LOADED", old);
		assertEquals(777, next.getItem(oldUrl).progress);
		assertEquals(1234, next.getItem(REMOTE).progress);
		for (long end = System.currentTimeMillis() + 10000; app.getFileStreamPath(old).exists() && System.currentTimeMillis() < end; ) {
			device.runServices(100, 1000);
		}
		assertFalse(app.getFileStreamPath(old).exists());
		assertTrue(app.getFileStreamPath(current).exists());
	}

	private static AudioCacheService bind(AudioCacheService service) {
		return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
	}

	private void start(String action, String extra, String value) {
		app.startService(new Intent(PREFIX + "AudioCache.action." + action).setClass(app, AudioCacheService.class).putExtra(extra, value));
	}

	/** Runs the services until a broadcast of the action arrives with the value among its extras. */
	private Intent await(String action, String value) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; device.runServices(100, 1000)) {
			for (Intent intent : received) {
				if (intent.getAction().equals(PREFIX + action)) {
					for (String key : intent.getExtras().keySet()) {
						if (value.equals(intent.getExtras().get(key))) return intent;
					}
				}
			}
		}
		throw new AssertionError("no " + action + " for " + value);
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : received) {
			if (intent.getAction().equals(PREFIX + action)) count++;
		}
		return count;
	}
}
