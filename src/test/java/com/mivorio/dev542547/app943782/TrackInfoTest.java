/*
 * Tests the track info flow. Selecting the context item of group 6 shows progress dialog 3 at
 * once, and a loader then replaces it with dialog 2, which holds the title, description, tags and,
 * for streams, a status text. Remote data comes either from MediaServer on port 8000 or from this
 * class's own HttpServer, which answers /7.html with statusPage and statusCode and counts its
 * hits. Helpers select a row, then poll the main looper until a showing dialog other than the
 * progress one appears. The status loader is also run on its own, with its callbacks gathered into
 * a list.
 */
package com.mivorio.dev542547.app943782;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info: the context menu's "Track info" (group 6) shows progress dialog 3, a loader
 * fills dialog 2. Remote media come from the stand-in media server or a status page of our own on
 * localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The stream URL that both servers answer on port 8000; the status loader is given this URL.
	 */
	private static final String STREAM = "http://localhost:8000/stream";
	private final Device device = new Device();
	private MediaServer mediaServer;
	private HttpServer statusServer;
	/** What our own /7.html answers, and how often it was asked. */
	private volatile int statusCode = 200;
	/**
	 * Written on the test thread and read by the HttpServer's handler thread, hence volatile;
	 * statusHits is atomic for the same reason.
	 */
	private volatile String statusPage;
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		device.registerMedia(new File("stubs/media"), "http://localhost:8000/");
		device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
	}

	@After
	public void tearDown() {
		if (mediaServer != null) mediaServer.stop();
		// Only one server may hold port 8000, so whichever one the test started is stopped here.
		if (statusServer != null) statusServer.stop(0);
	}

	@Test
	public void bundledTrackShowsTitleDescriptionAndTags() throws Exception {
		Activity screen = launch(Audio504012.class);
		Dialog dialog = trackInfo(screen, 0);
		assertEquals("Morning Bell", text(dialog, R.id.title_text));
		assertEquals("A bundled spoken track.", text(dialog, R.id.description_text));
		assertEquals("Sample Voices", text(dialog, R.id.artist_text));
		assertEquals("Bundled Sounds", text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		// A bundled track has no stream status, so the status text stays hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void liveStreamShowsStatusAndSongTitle() throws Exception {
		startMediaServer();
		// One listener on the stream.
		InputStream listener = new URL(STREAM).openStream();
		try {
			// Reading one byte makes the connection count as a listener before the dialog asks for
			// the status.
			listener.read();
			Activity screen = launch(Audio504013.class);
			Dialog dialog = trackInfo(screen, 0);
			assertEquals("Stand-in Radio\n\nStand-in stream", text(dialog, R.id.title_text));
			// The dialog's status text uses the server's counts; the single listener opened above
			// appears as 1 current, 1 unique and peak 1.
			assertEquals("Stream status: online\nCurrent listeners: 1 (unique: 1)\nPeak listeners: 1\n"
					+ "Max listeners: 32\nBitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
		} finally {
			listener.close();
		}
	}

	@Test
	public void badStatusPageShowsTitleOnlyAndIsNotQueriedAgain() throws Exception {
		startStatusServer("<html><body>Invalid resource</body></html>");
		Activity screen = launch(Audio504012.class);
		// Row 4 of Audio504012 is the radio whose status page this server answers with a page the
		// loader cannot use.
		Dialog dialog = trackInfo(screen, 4);
		assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// The status page was asked for exactly once.
		assertEquals(1, statusHits.get());

		// The URL is recorded: the dialog shows again without a query.
		dialog.dismiss();
		trackInfo(screen, 4);
		assertEquals(1, statusHits.get());
	}

	@Test
	public void unopenableAssetShowsTitleAndDescriptionAndNoPendingItemRemovesProgress() throws Exception {
		startMediaServer();
		Activity screen = launch(Audio503990.class);
		// Read by reflection so the asset's folder can be changed and the asset made impossible to
		// open.
		Playlist playlist = (Playlist) field(screen, "playlist");
		int index = 0;
		while (!playlist.getItem(index).title.equals("Morning Bell")) index++;
		String folder = playlist.folder;
		// The asset path joins the folder and the url; no such folder in the assets.
		playlist.folder = "missing";
		try {
			Dialog dialog = trackInfo(screen, index);
			assertEquals("Morning Bell", text(dialog, R.id.title_text));
			assertEquals("A bundled spoken track.", text(dialog, R.id.description_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			dialog.dismiss();
		} finally {
			// Restored in finally so that the playlist keeps its folder even if an assert fails.
			playlist.folder = folder;
		}

		// Dialog 3 without a pending item removes itself.
		screen.showDialog(3);
		assertNotNull(shadowOf(screen).getDialogById(3));
		shadowOf(Looper.getMainLooper()).idle();
		// After one idle pass with no track waiting for info, dialog 3 must have removed itself.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void rotationWhileBundledTrackInfoLoadsShowsItOnTheNewScreen() throws Exception {
		startMediaServer();
		ActivityController<? extends Activity> controller = start(Audio503990.class);
		Playlist playlist = (Playlist) field(controller.get(), "playlist");
		int index = 0;
		while (!playlist.getItem(index).isAsset()) index++;
		select(controller.get(), index);
		// Rotated before the loader reports: the new screen shows dialog 3 again, as the system
		// restores it, while its playlist is still loading.
		controller.recreate();
		// Shown by hand, since the system would restore it after a recreation; the new screen must
		// still produce the info dialog for the same track.
		controller.get().showDialog(3);
		assertEquals(playlist.getItem(index).title, text(infoDialog(controller.get()), R.id.title_text));
	}

	@Test
	public void statusLoaderKeepsCommasInSongTitleAndReportsHttpErrors() throws Exception {
		// The fields are comma separated. The first is the current listener count (2) and the
		// sixth the bitrate (128); everything after the sixth comma is the song title, commas
		// included.
		startStatusServer("<html><body>2,1,4,32,2,128,Song, with, commas</body></html>");
		List<Object> results = new ArrayList<Object>();
		load(results, 1);
		StreamInfo info = (StreamInfo) results.get(0);
		assertEquals("Song, with, commas", info.getSongTitle());
		assertEquals(2, info.currentListeners);
		assertEquals(128, info.bitrate);

		// An HTTP error: onError(url, -3), then onLoaded(null).
		statusCode = 404;
		// One result is already in the list, so waiting for 3 covers the error code and the null
		// that follow it.
		load(results, 3);
		assertEquals(Integer.valueOf(-3), results.get(1));
		assertNull(results.get(2));
	}

	private Activity launch(Class<? extends Activity> type) throws Exception {
		return start(type).get();
	}

	private ActivityController<? extends Activity> start(Class<? extends Activity> type) throws Exception {
		// An explicit ACTION_MAIN intent for the class inside the app's package.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.mivorio.dev542547.app943782", type.getName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// Lets the services work until the screen's playlist is ready.
		device.runServices(1000, 20000);
		return controller;
	}

	/**
	 * Selects "Track info" for the track and waits for dialog 2; dialog 3 must be removed by then.
	 * (Robolectric's removeDialog forgets a dialog without dismissing it.)
	 */
	private static Dialog trackInfo(Activity screen, int index) throws Exception {
		select(screen, index);
		return infoDialog(screen);
	}

	private static void select(Activity screen, int index) {
		// The item id is the row index and group 6 selects "Track info"; the progress dialog must
		// appear at once, before any loading.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private static Dialog infoDialog(Activity screen) throws Exception {
		// Idles the main looper every 20 ms for up to 20 s, until a showing dialog other than the
		// progress dialog is the latest.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				// By the time the info dialog shows, dialog 3 must already have been removed from
				// the screen.
				assertNull(shadowOf(screen).getDialogById(3));
				return dialog;
			}
		}
		throw new AssertionError("no track info dialog");
	}

	/** Runs the stream status loader and waits until results holds count entries. */
	private static void load(final List<Object> results, int count) throws Exception {
		new ShoutcastInfoLoader(new ShoutcastInfoLoader.LoadListener() {
			@Override
			public void onLoaded(StreamInfo info) {
				results.add(info);
			}

			@Override
			public void onError(String url, int errorCode) {
				results.add(errorCode);
			}
		}).execute(STREAM);
		// The loader reports through the main looper, so it is idled until count results are in;
		// the assert then fails on a timeout.
		for (long end = System.currentTimeMillis() + 20000; results.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, results.size());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// in the screen class and not inherited.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private void startMediaServer() throws Exception {
		mediaServer = MediaServer.start(new File("stubs/media"), 8000);
	}

	private void startStatusServer(String page) throws Exception {
		statusPage = page;
		statusServer = HttpServer.create(new InetSocketAddress(8000), 0);
		// Each request counts a hit and answers with the current statusCode and statusPage, so a
		// test can change either between loads.
		statusServer.createContext("/7.html", exchange -> {
			statusHits.incrementAndGet();
			byte[] body = statusPage.getBytes("UTF-8");
			// The body length is sent as a fixed content length before the body is written.
			exchange.sendResponseHeaders(statusCode, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		statusServer.start();
	}
}
