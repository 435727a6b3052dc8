/*
 * Robolectric tests that launch Audio504002 against the files under stubs/media, served on
 * localhost port 8000. They check the list rows, playback in AudioService and the track-info
 * dialogs. Each test starts its own server and stops it in finally, because every launch and
 * service run may fetch from it. Device registers the media and binds AudioService before each
 * test; runServices lets service work proceed, and launch, row and titles read the screen through
 * its RecyclerView.
 */
package com.mivorio.dev542547.app943782;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen Audio504002: its playlist through the manager, playing a tapped track, and
 * track info from the context menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of the list on screen
public class Audio504002Test {
	private static final File MEDIA = new File("stubs/media");
	/**
	 * The rows in list order; tests compare whole lists, so the order matters.
	 */
	private static final List<String> TITLES =
			Arrays.asList("Evening Chime", "Episode One", "Episode Two", "Stand-in Radio", "Remote Song");
	/**
	 * JUnit makes a new instance per test, so no registered media or bound service carries over
	 * between tests.
	 */
	private final Device device = new Device();

	@Before
	public void setUp() throws Exception {
		// Ties MEDIA to the base URL that the servers below answer on.
		device.registerMedia(MEDIA, "http://localhost:8000/");
		device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
	}

	@Test
	public void launchExpandsPlaylistFirstAndLoadsSavedFileNext() throws Exception {
		// The first launch runs with the server up, so the playlist can be fetched and saved.
		MediaServer server = MediaServer.start(MEDIA, 8000);
		try {
			assertEquals(TITLES, titles(launch()));
		} finally {
			server.stop();
		}
		// As after a restart, with no feed to fetch: the episodes can only come from the file.
		Audio504002_PlaylistManager.setCurrentPlaylist(null);
		Audio504002 activity = launch();
		assertEquals(TITLES, titles(activity));
		// FRESH is expected even though nothing was fetched on this launch.
		assertEquals(PlaylistStatus.FRESH, Audio504002_PlaylistManager.getStatus(activity));
	}

	@Test
	public void tapPlaysTrack() throws Exception {
		MediaServer server = MediaServer.start(MEDIA, 8000);
		try {
			row(launch(), 4).performClick();
			// Gives the service work time to start playback before the server stops.
			device.runServices(500, 10000);
		} finally {
			server.stop();
		}
		AudioService service = device.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Remote Song", service.getCurrentItem().title);
	}

	@Test
	public void tapPlaysItsRowAfterAnotherScreenReshuffledTheServiceList() throws Exception {
		MediaServer server = MediaServer.start(MEDIA, 8000);
		try {
			// Unlike launch(), the controller is kept, so this screen can be paused and brought
			// back later.
			ActivityController<Audio504002> a = Robolectric.buildActivity(Audio504002.class, new Intent(Intent.ACTION_MAIN)).setup();
			device.runServices(1000, 20000);
			assertTapPlaysRow(a.get(), 0);

			// The user switches to Audio504013 and presses shuffle until the service's order changes.
			a.pause().stop();
			ActivityController<Audio504013> c = Robolectric.buildActivity(Audio504013.class, new Intent(Intent.ACTION_MAIN)).setup();
			device.runServices(1000, 20000);
			// The service's own list, read again after each shuffle press.
			Playlist shared = device.service(AudioService.class).getPlaylist();
			View shuffle = c.get().findViewById(R.id.indicator_shuffle);
			shuffle.performClick();
			// One order in 120 is the old one: off and on again reshuffles.
			for (int i = 0; i < 10 && titles(shared).equals(TITLES); i++) {
				shuffle.performClick();
				shuffle.performClick();
			}
			// moved is the first position whose title left its place, so the row there shows a
			// different track than it did before the shuffle.
			int moved = 0;
			while (TITLES.get(moved).equals(shared.getItem(moved).title)) moved++;

			// Back to Audio504002: the rows follow the service's order.
			c.pause().stop();
			// restart and resume bring back the same instance without a new setup.
			a.restart().resume();
			device.runServices(500, 10000);
			// The rows and the service's list must match title for title.
			assertEquals(titles(shared), titles(a.get()));
			assertTapPlaysRow(a.get(), moved);

			// A new start loads the saved order, yet shows and plays the service's.
			a.pause().stop();
			assertTapPlaysRow(launch(), moved);
		} finally {
			server.stop();
		}
	}

	/**
	 * Taps a row and checks that the track now playing is the one the row shows, not the one at
	 * that index in TITLES.
	 */
	private void assertTapPlaysRow(Audio504002 activity, int position) throws Exception {
		View row = row(activity, position);
		row.performClick();
		device.runServices(500, 10000);
		AudioService service = device.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(((TextView) row.findViewById(R.id.row_title)).getText().toString(), service.getCurrentItem().title);
	}

	@Test
	public void trackInfoShowsStreamStatusAndBundledTags() throws Exception {
		MediaServer server = MediaServer.start(MEDIA, 8000);
		try {
			Dialog dialog = trackInfo(launch(), 3);
			// For a stream, the title field holds the title, a blank line and the item's
			// description.
			assertEquals("Stand-in Radio\n\nStand-in stream", text(dialog, R.id.title_text));
			assertEquals("Stream status: online\nCurrent listeners: 0 (unique: 0)\nPeak listeners: 0\n"
					+ "Max listeners: 32\nBitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
			// Stream items hide the tag fields.
			assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

			// Another screen: Robolectric's showDialog prepares a managed dialog only when it
			// creates it, so a second dialog 2 here would keep the first one's text.
			dialog = trackInfo(launch(), 0);
			assertEquals("Evening Chime", text(dialog, R.id.title_text));
			assertEquals("Sample Voices", text(dialog, R.id.artist_text));
			assertEquals("Bundled Sounds", text(dialog, R.id.album_text));
			assertEquals("2024", text(dialog, R.id.year_text));
			assertEquals("A bundled spoken track.", text(dialog, R.id.description_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void badStreamShowsTitleOnlyAndIsNotQueriedAgain() throws Exception {
		// A host whose /7.html is an ordinary page, not a status line.
		final AtomicInteger queries = new AtomicInteger();
		// Takes port 8000 in place of MediaServer and serves only the status page and the playlist
		// feed.
		HttpServer server = HttpServer.create(new InetSocketAddress(8000), 0);
		server.createContext("/7.html", exchange -> {
			queries.incrementAndGet();
			// No commas remain once the tags are stripped, so parsing yields one field and the
			// loader reports error -1.
			send(exchange, "<html><body>Welcome</body></html>".getBytes("UTF-8"));
		});
		server.createContext("/podcast.xml", exchange -> send(exchange, Files.readAllBytes(new File(MEDIA, "podcast.xml").toPath())));
		server.start();
		try {
			Audio504002 activity = launch();
			Dialog dialog = trackInfo(activity, 3);
			assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			// The screen keeps the URL of the stream whose status page was not a status line.
			assertEquals("http://localhost:8000/stream", activity.lastBadHtml);
			close(dialog);

			dialog = trackInfo(activity, 3);
			assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
			// The second dialog came without a new request to /7.html.
			assertEquals(1, queries.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoWithNoPendingTrackShowsError() {
		// Launched without ACTION_MAIN and without running the services, so no track is waiting
		// for its info.
		Audio504002 activity = Robolectric.buildActivity(Audio504002.class).setup().get();
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Removed (Robolectric's removeDialog forgets a dialog without dismissing it).
		assertNull(shadowOf(activity).getDialogById(3));
	}

	private Audio504002 launch() throws Exception {
		Audio504002 activity = Robolectric.buildActivity(Audio504002.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Every launch waits on the services before any rows are read.
		device.runServices(1000, 20000);
		return activity;
	}

	// Selects Track info in the row's context menu and waits for the info dialog; the progress
	// dialog (3) is removed by then.
	private static Dialog trackInfo(Audio504002 activity, int position) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Collects the row's context menu into a builder; item 0 is the Track info entry.
		row(activity, position).createContextMenu(menu);
		activity.onContextItemSelected(menu.getItem(0));
		// Polls for up to 10 s. Idling the main looper delivers posted results, and the sleep
		// leaves time for work running elsewhere.
		for (long end = System.currentTimeMillis() + 10000; !activity.showingTrackInfo && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// By now the request's progress dialog must already be gone.
		assertNull(shadowOf(activity).getDialogById(3));
		return dialog;
	}

	private static void close(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Audio504002 activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Returns null if the row is not laid out, which is why the screen qualifier is tall.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<String> titles(Audio504002 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		// Only laid-out children are read, in screen order.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) titles.add(playlist.getItem(i).title);
		return titles;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		// Sends a fixed Content-Length taken from the body size; close ends the exchange and its
		// response stream.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
