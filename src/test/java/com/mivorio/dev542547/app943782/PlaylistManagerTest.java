/*
 * Tests each screen's PlaylistManager service by starting it with explicit action intents and
 * listening for its broadcasts through LocalBroadcastManager. run starts the intents, lets Device
 * run services until enough broadcasts have come, and compares them as "NAME" or "NAME STATUS"
 * strings. The stored status in the manager's SharedPreferences is checked afterwards. Managers
 * are found by a class name built from the screen name. Their static current playlist is set and
 * read by reflection, so a test can put a manager in the state a screen would leave it in.
 * SCREENS, IDS, SIZES and FEED are read by the same index.
 */
package com.mivorio.dev542547.app943782;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playlist manager started by the intents the screens send (LOAD, SAVE,
 * EXPAND, CANCEL), with its broadcasts and stored status, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String APP = "com.mivorio.dev542547.app943782.";
	/**
	 * All managers share this one extras prefix; only the action names carry the screen.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";
	/**
	 * One day in milliseconds, the largest age of saved file a screen's start LOAD accepts.
	 */
	private static final long DAY = 86400000L;
	// Each screen, the id its playlist gets, its size once expanded, and whether it has a feed.
	private static final String[] SCREENS = {"Audio503990", "Audio504002", "Audio504012", "Audio504013"};
	private static final String[] IDS = {"Audio503990/playlist_0", "Audio504002/playlist_1", "Audio504012/playlist_2", "Audio504013/playlist_3"};
	private static final int[] SIZES = {4, 5, 5, 3};
	/**
	 * Only a manager with a feed can fail to expand once the server is gone, so the second test's
	 * last loop skips the others.
	 */
	private static final boolean[] FEED = {true, true, false, false};

	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	/**
	 * Cleared by run before each step, so index 0 always holds the first broadcast of that step.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private MediaServer server;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		server = MediaServer.start(new File("stubs/media"), 8000);
		// Bound before any manager runs, so a PLAY can be handed to it and an expanded playlist
		// can reach it.
		service = device.bind(AudioService.class, new Intent(APP + "audio.action.START"));
		IntentFilter filter = new IntentFilter();
		// Twenty actions in all: four screens times five broadcast names.
		for (String screen : SCREENS) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(APP + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		// Lets broadcasts that carry CATEGORY_DEFAULT match. A broadcast with no category matches
		// either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// server is null when the test has already stopped it.
		if (server != null) server.stop();
	}

	@Test
	public void eachManagerExpandsSavesLoadsAndCancels() throws Exception {
		for (int s = 0; s < SCREENS.length; s++) {
			String screen = SCREENS[s];
			String file = screen + "_playlist.json";
			// A PLAY for the playlist ("cache and play") waits, as its file is not saved yet.
			play(screen, IDS[s], file);
			// A step with no new intent that only runs what the PLAY started. It reports NOT_FOUND
			// because the file has not been saved yet.
			run(new Intent[0], "PLAYLIST_NOT_LOADED NOT_FOUND");
			// EXPAND as a screen sends it: its shell playlist is made current first.
			setCurrent(screen, shell(IDS[s]));
			// SAVE_AFTER_EXPANDING makes the expansion send PLAYLIST_SAVED right after
			// PLAYLIST_EXPANDED.
			run(expand(screen, file), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
			assertEquals(IDS[s], heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist expanded = current(screen);
			// The waiting PLAY gets the expanded playlist.
			assertSame(expanded, service.getPlaylist());
			// The screen name in the message shows which manager gave the wrong size.
			assertEquals(screen, SIZES[s], expanded.size());
			assertEquals(IDS[s], expanded.id);
			assertEquals(PlaylistStatus.SAVED, stored(screen));

			// A fresh saved file is loaded and made current.
			setCurrent(screen, null);
			// The current playlist was cleared first, so PLAYLIST_LOADED can only come from
			// reading the file.
			run(load(screen, file, DAY), "PLAYLIST_LOADED");
			assertEquals(IDS[s], heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.FRESH, stored(screen));
			// The loaded playlist must keep the track order of the one that was expanded and
			// saved.
			assertTrue(screen, current(screen).hasSameOrder(expanded));

			// SAVE writes the current playlist under a second file name. The stored status and the
			// file check confirm it.
			run(intent(screen, "SAVE", screen + "_copy.json"), "PLAYLIST_SAVED");
			assertEquals(PlaylistStatus.SAVED, stored(screen));
			assertTrue(new File(app.getFilesDir(), screen + "_copy.json").isFile());

			// CANCEL stops the manager, and the load queued behind it is dropped.
			run(new Intent[] {intent(screen, "CANCEL", null), load(screen, file, DAY)}, "ERROR CANCELLED_LOADING");
			assertEquals(PlaylistStatus.CANCELLED_LOADING, stored(screen));
			// device.service gives the manager instance Device started. isStoppedBySelf shows that
			// CANCEL ended the manager through stopSelf.
			assertTrue(shadowOf(device.service(manager(screen))).isStoppedBySelf());
		}
	}

	@Test
	public void managersReportMissingStaleAndFailedExpansion() throws Exception {
		for (int s = 0; s < SCREENS.length; s++) {
			String screen = SCREENS[s];
			String file = screen + "_playlist.json";
			// The file has not been written yet for this screen, so LOAD reports NOT_FOUND.
			run(load(screen, file, DAY), "PLAYLIST_NOT_LOADED NOT_FOUND");
			assertEquals(PlaylistStatus.NOT_FOUND, stored(screen));

			// A file older than the age the LOAD accepts is stale.
			setCurrent(screen, shell(IDS[s]));
			// Saves the shell playlist so that a file exists for the age check.
			run(intent(screen, "SAVE", file), "PLAYLIST_SAVED");
			// Sleeps in real time, so the file's age passes the 20 ms limit of the next LOAD.
			Thread.sleep(50);
			run(load(screen, file, 20), "PLAYLIST_NOT_LOADED STALE");
			assertEquals(PlaylistStatus.STALE, stored(screen));

			// A file that is not a playlist is a load error, not a load still running.
			Files.write(new File(app.getFilesDir(), file).toPath(), "not a playlist".getBytes("UTF-8"));
			run(load(screen, file, DAY), "PLAYLIST_NOT_LOADED ERROR_LOADING");
			assertEquals(PlaylistStatus.ERROR_LOADING, stored(screen));
		}
		// With the server gone, a feed cannot be fetched.
		server.stop();
		// Set to null so that tearDown does not stop the server a second time.
		server = null;
		for (int s = 0; s < SCREENS.length; s++) {
			if (!FEED[s]) continue;
			String screen = SCREENS[s];
			setCurrent(screen, shell(IDS[s]));
			// expanded.json is named as the save target. The check below shows nothing is written
			// when the fetch fails.
			run(expand(screen, "expanded.json"), "ERROR ERROR_EXPANDING");
			assertEquals(IDS[s], heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, stored(screen));
			assertFalse(new File(app.getFilesDir(), "expanded.json").exists());
		}
	}

	/** Starts the intents, runs the managers until as many broadcasts as expected came, and checks them. */
	private void run(Intent intent, String... expected) throws Exception {
		run(new Intent[] {intent}, expected);
	}

	private void run(Intent[] intents, String... expected) throws Exception {
		heard.clear();
		for (Intent intent : intents) {
			app.startService(intent);
		}
		// Runs up to 200 rounds and stops early once as many broadcasts as expected have come. A
		// step that sends fewer runs to the limit and then fails the comparison.
		for (int i = 0; i < 200 && heard.size() < expected.length; i++) {
			device.runServices(50, 1000);
		}
		// One more run after the count is reached, so a broadcast beyond the expected ones also
		// shows up in the comparison.
		device.runServices(100, 1000);
		List<String> got = new ArrayList<String>();
		for (Intent intent : heard) {
			String action = intent.getAction();
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Keeps the text after the last dot of the action. For example,
			// "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND".
			got.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		assertEquals(Arrays.asList(expected), got);
	}

	/** A PLAY for the playlist's first track, with the manager's load of its file. */
	private void play(String screen, String id, String file) throws Exception {
		// createLoadIntent is called with a null receiver, so it runs as a static method.
		Intent load = (Intent) manager(screen).getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, file);
		Intent play = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(APP + "extra.TRACK_INDEX", 0);
		play.putExtra(APP + "extra.PLAYLIST_ID", id);
		play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", (String) manager(screen).getMethod("getActionPrefix").invoke(null));
		play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, 0));
		// Handed to the service directly rather than through startService, so it is handled before
		// any manager runs.
		service.onStartCommand(play, 0, 1);
	}

	private Intent intent(String screen, String action, String file) throws Exception {
		// The explicit component sends the intent to this screen's manager; the action is built
		// from the screen name.
		Intent intent = new Intent(APP + screen + ".PlaylistManager.action." + action, null, app, manager(screen));
		if (file != null) intent.putExtra(EXTRA + "FILENAME", file);
		return intent;
	}

	/** LOAD as the screens send it; on start they accept a saved file up to a day old. */
	private Intent load(String screen, String file, long maxAge) throws Exception {
		return intent(screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String screen, String file) throws Exception {
		Intent intent = intent(screen, "EXPAND", file);
		Resources res = app.getResources();
		String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		String[] arrays = {"files", "titles", "descriptions", "types"};
		for (int i = 0; i < keys.length; i++) {
			// Array ids are looked up by name. For example, Audio504012 with TITLES gives
			// Audio504012_track_titles. getIdentifier returns 0 when no such array exists.
			intent.putExtra(EXTRA + keys[i] + "_RES_ID", res.getIdentifier(screen + "_track_" + arrays[i], "array", app.getPackageName()));
		}
		return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty playlist a screen builds before it asks for expansion. */
	private Playlist shell(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.saveFilename = id;
		return expander.build();
	}

	private PlaylistStatus stored(String screen) {
		// "UNKNOWN" is read when nothing is stored. valueOf throws if the stored text is not a
		// PlaylistStatus name.
		return PlaylistStatus.valueOf(app.getSharedPreferences(APP + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends android.app.Service> manager(String screen) throws Exception {
		// A manager's class is the screen name plus "_PlaylistManager" in the app package, e.g.
		// Audio503990_PlaylistManager.
		return (Class<? extends android.app.Service>) Class.forName(APP + screen + "_PlaylistManager");
	}

	private static void setCurrent(String screen, Playlist playlist) throws Exception {
		Method method = manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		// setAccessible allows the call whatever the method's access. The null receiver makes it a
		// static call.
		method.setAccessible(true);
		method.invoke(null, playlist);
	}

	private static Playlist current(String screen) throws Exception {
		Method method = manager(screen).getDeclaredMethod("getCurrentPlaylist");
		method.setAccessible(true);
		return (Playlist) method.invoke(null);
	}
}
