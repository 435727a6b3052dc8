/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls on the
 * bound instance, and FileDownloader through start intents, against MediaServer on localhost port
 * 8000. A receiver on LocalBroadcastManager records every broadcast in received. await polls that
 * list while Device runs the services, matching an action and any extra value. setUp binds the
 * cache and lists both services, so tearDown can destroy them after unregistering the receiver.
 */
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
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache, through AudioCacheService's intents and bound methods and
 * FileDownloader, against the stand-in media server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Actions and extras are this prefix plus a short name, for example PREFIX +
	 * "AudioCache.action.DOWNLOAD".
	 */
	private static final String PREFIX = "com.mivorio.dev542547.app943782.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String REMOTE = "http://localhost:8000/remote.ogg";
	/**
	 * Every action the receiver hears; a broadcast not listed here never reaches received.
	 */
	private static final String[] BROADCASTS = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
		"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
		"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
		"FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED"};
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and never cleared within a test, so await and count also see all
	 * earlier broadcasts.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Services whose onDestroy tearDown calls.
	 */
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
		// The cache folder lies on external storage, which the test marks as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = MediaServer.start(new File("stubs/media"), 8000);
		device = new Device();
		IntentFilter filter = new IntentFilter();
		for (String action : BROADCASTS) filter.addAction(PREFIX + action);
		// An intent filter matches only if each of the intent's categories is in it, so this is
		// needed for broadcasts that carry DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// bind returns the instance behind the binder, so the test can call its methods directly.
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
		// The saved path comes back in the TO_PATH extra.
		File file = new File(await("AudioCache.broadcast.DOWNLOADED", REMOTE).getStringExtra(EXTRA + "TO_PATH"));
		byte[] remote = Files.readAllBytes(new File("stubs/media/remote.ogg").toPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/audio_cache"),
				file.getParentFile());
		assertArrayEquals(remote, Files.readAllBytes(file.toPath()));
		Intent progress = await("FileDownloader.broadcast.PROGRESS", REMOTE);
		// The last progress report equals the full length, and so does the announced total.
		assertEquals(remote.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(remote.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertTrue(cache.isCached(REMOTE));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(REMOTE).state);

		start("DOWNLOAD", EXTRA + "FROM_URI", REMOTE);
		assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE", REMOTE).getStringExtra(EXTRA + "TO_PATH"));
		// Still one DOWNLOADED: the second request was answered from the cache.
		assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
		// Nothing is downloading, so no download notification stays.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A folder as the target gets the name from the source URL.
		File folder = new File(app.getFilesDir(), "downloads");
		folder.mkdirs();
		app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", REMOTE).putExtra(EXTRA + "TO_PATH", folder.getPath()));
		// await finds the resulting path among the extras.
		await("FileDownloader.broadcast.DOWNLOADED", new File(folder, "remote.ogg").getPath());

		// A cancel starts no download itself; one without extras is for whatever is downloading.
		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL").setClass(app, FileDownloader.class);
		app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", REMOTE));
		app.startService(cancel);
		device.runServices(300, 5000);
		// Neither cancel may end in an error broadcast.
		assertEquals(0, count("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void cancelOfARunningDownloadAnswersCancelled() throws Exception {
		String stream = "http://localhost:8000/stream";
		start("DOWNLOAD", EXTRA + "FROM_URI", stream);
		// Waiting for DOWNLOADING makes the cancel meet a running download rather than a queued
		// one.
		await("AudioCache.broadcast.DOWNLOADING", stream);
		// Queued behind the stream; this is the work the downloader must go on to.
		start("DOWNLOAD", EXTRA + "FROM_URI", REMOTE);
		cache.cancelDownload(stream);
		await("FileDownloader.broadcast.CANCELLED", stream);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(stream).state);
		assertFalse(cache.isCached(stream));
		// The downloader goes on to the download queued behind it: stopping would end the
		// service on a device and drop the queue.
		assertFalse(shadowOf(services.get(1)).isStoppedBySelf());
	}

	@Test
	public void htmlAnswerAndMissingFileAreErrors() throws Exception {
		String html = "http://localhost:8000/7.html";
		String missing = "http://localhost:8000/missing.ogg";
		start("DOWNLOAD", EXTRA + "FROM_URI", html);
		start("DOWNLOAD", EXTRA + "FROM_URI", missing);
		// Both downloads are queued before either error is awaited.
		String htmlError = await("FileDownloader.broadcast.ERROR", html).getStringExtra(EXTRA + "ERROR_MESSAGE");
		String missingError = await("FileDownloader.broadcast.ERROR", missing).getStringExtra(EXTRA + "ERROR_MESSAGE");
		assertTrue(htmlError, htmlError.contains("text/html"));
		assertTrue(missingError, missingError.contains("404"));
		// The cache passes the message on, and keeps no file.
		await("AudioCache.broadcast.ERROR", htmlError);
		await("AudioCache.broadcast.ERROR", missingError);
		for (String url : new String[] {html, missing}) {
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
			// The cache still gives a path for an entry in error, and no file may be there.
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
		// An entry made before any cache is named goes into the current one, and an old cache
		// file has another.
		cache.setProgress(REMOTE, 1234);
		cache.switchCache(current);
		await("AudioCache.broadcast.ERROR", ""); // it has no file yet
		assertEquals(current, cache.getCurrentFilename());
		start("SAVE_CACHE", EXTRA + "FILENAME", "");
		await("AudioCache.broadcast.SAVED", current);
		// Switching names the other cache; entries made from now on belong to it.
		cache.switchCache(old);
		cache.setProgress(oldUrl, 777);
		start("SAVE_CACHE", EXTRA + "FILENAME", "");
		await("AudioCache.broadcast.SAVED", old);

		// A new process: the service's map registry starts empty.
		cache.onDestroy();
		// Clearing both names makes the new instance read the saved files instead of maps left in
		// memory.
		AudioCacheService.registerMap(current, null);
		AudioCacheService.registerMap(old, null);
		AudioCacheService next = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		services.add(next);
		next.switchCache(current);
		await("AudioCache.broadcast.LOADED", current);
		assertEquals(1234, next.getItem(REMOTE).progress);
		// switchCache loads only the named file.
		assertFalse(next.hasEntry(oldUrl));

		next.mergeCache(old);
		await("AudioCache.broadcast.LOADED", old);
		assertEquals(777, next.getItem(oldUrl).progress);
		// Merging keeps the current cache's entries.
		assertEquals(1234, next.getItem(REMOTE).progress);
		// The old file may be deleted only some time after the merge, so this polls for up to 10 s
		// while the services run.
		for (long end = System.currentTimeMillis() + 10000; app.getFileStreamPath(old).exists() && System.currentTimeMillis() < end; ) {
			device.runServices(100, 1000);
		}
		assertFalse(app.getFileStreamPath(old).exists());
		assertTrue(app.getFileStreamPath(current).exists());
	}

	private static AudioCacheService bind(AudioCacheService service) {
		// The binder is a ServiceBinder whose serviceRef holds the instance; get() unwraps it.
		return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
	}

	private void start(String action, String extra, String value) {
		// Builds PREFIX + "AudioCache.action." + action, aimed at AudioCacheService, with one
		// string extra.
		app.startService(new Intent(PREFIX + "AudioCache.action." + action).setClass(app, AudioCacheService.class).putExtra(extra, value));
	}

	/** Runs the services until a broadcast of the action arrives with the value among its extras. */
	private Intent await(String action, String value) throws Exception {
		// The update step runs the services, so each round gives queued work a chance before
		// rescanning. An intent received earlier answers at once, and the first match in arrival
		// order wins. After 20 s it throws an AssertionError naming the action and value.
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
		// Counts every broadcast of the action since setUp, whatever its extras.
		int count = 0;
		for (Intent intent : received) {
			if (intent.getAction().equals(PREFIX + action)) count++;
		}
		return count;
	}
}
