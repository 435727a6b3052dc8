/*
 * Checks playlists as the screens show them, then the Playlist rules on their own. launch keeps
 * every controller in screens, so tearDown can pause, stop and destroy whatever is still open;
 * close does the same for one screen in the middle of a test. Only Audio503990's manager
 * broadcasts are heard, cut down to "NAME" or "NAME STATUS". await runs the services until that
 * many have arrived and then compares them. shown, share and menu read the rows, the share text
 * and the toolbar menu straight from the views.
 */
package com.mivorio.dev542547.app943782;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlists through the screens: each opens with its playlist, the shuffle and repeat
 * modes, and the refresh item; then the Playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistTest {
	/**
	 * The prefix cut off each heard action, which leaves only the broadcast name.
	 */
	private static final String BROADCAST = "com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.";
	/**
	 * Audio503990's rows after expansion, top to bottom.
	 */
	private static final List<String> A_EXPANDED = Arrays.asList("Episode One", "Episode Two", "Morning Bell", "Stand-in Radio");
	/**
	 * Audio504012's rows in list order, before any shuffle.
	 */
	private static final List<String> B_TRACKS = Arrays.asList("Morning Bell", "Evening Chime", "Soft Alarm", "Remote Song", "Stand-in Radio");

	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	/**
	 * Controllers still open. close removes one; tearDown destroys the rest.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	// Audio503990's manager broadcasts, as "NAME" or "NAME STATUS".
	private final List<String> heard = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.STATUS");
			heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
	};
	private MediaServer server;

	@Before
	public void setUp() throws Exception {
		server = MediaServer.start(new File("stubs/media"), 8000);
		device.registerMedia(new File("stubs/media"), "http://localhost:8000/");
		device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			// Each screen still open is taken down in lifecycle order.
			screen.pause().stop().destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null) server.stop();
	}

	@Test
	public void screensOpenWithTheirPlaylists() throws Exception {
		// Audio504012 is checked without await, because its rows are already in place once launch
		// returns.
		assertEquals(B_TRACKS, shown(launch(Audio504012.class)));

		// No saved file yet: LOAD finds none, EXPAND fetches the feed, and the result is shown and saved.
		Audio503990 a = launch(Audio503990.class);
		await("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(A_EXPANDED, shown(a));
		assertTrue(new File(app.getFilesDir(), "Audio503990_playlist.json").isFile());

		// A later start loads that file; with the server gone, nothing else could give the episodes.
		close(a);
		// With the server stopped, the next launch can get the episodes only from the saved file.
		server.stop();
		server = null;
		Audio503990 again = launch(Audio503990.class);
		// The load is followed by a PLAYLIST_SAVED broadcast as well.
		await("PLAYLIST_LOADED", "PLAYLIST_SAVED");
		assertEquals(A_EXPANDED, shown(again));
	}

	@Test
	public void shuffleAndRepeatChangeTheModesAndComeBackOnTheNextStart() throws Exception {
		// A tap makes Evening Chime current; it does not play until the services run.
		Audio504012 b = launch(Audio504012.class);
		((RecyclerView) b.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		// Nothing is playing, so the share text names the list's current track, which the tap made
		// Evening Chime.
		assertTrue(share(b).endsWith("Evening Chime"));

		b.findViewById(R.id.indicator_shuffle).performClick();
		// The toast confirms that shuffle is on.
		assertEquals(b.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// One order in 120 is the old one, so the sub-menu shuffles again until it differs.
		for (int i = 0; i < 5 && shown(b).equals(B_TRACKS); i++) {
			// Five orderings in a row equal to the old one would happen once in 120 to the fifth
			// power.
			b.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		}
		assertNotEquals(B_TRACKS, shown(b));
		// The same set of titles shows the shuffle only reordered the rows.
		assertEquals(new HashSet<String>(B_TRACKS), new HashSet<String>(shown(b)));
		// The current track stays Evening Chime through the shuffle.
		assertTrue(share(b).endsWith("Evening Chime"));

		b.findViewById(R.id.indicator_repeat).performClick();
		// The first click on repeat repeats the current song; the menu then picks repeat all.
		assertEquals(b.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		b.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

		// close destroys the screen and runs the services, so the next launch is a new start that
		// must read the modes back.
		close(b);
		Audio504012 again = launch(Audio504012.class);
		Menu menu = menu(again);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void refreshExpandsAgainWithProgressUntilExpandedOrError() throws Exception {
		// Audio504012's menu has no refresh item at all.
		assertNull(menu(launch(Audio504012.class)).findItem(R.id.refresh));

		Audio503990 a = launch(Audio503990.class);
		await("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		MenuItem refresh = menu(a).findItem(R.id.refresh);
		// The refresh action view stays collapsed until refresh is selected.
		assertFalse(refresh.isActionViewExpanded());

		a.onOptionsItemSelected(refresh);
		// The action view stays expanded as a progress sign until the manager answers.
		assertTrue(refresh.isActionViewExpanded());
		await("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(A_EXPANDED, shown(a));

		server.stop();
		server = null;
		// With the server gone, the same refresh ends in ERROR_EXPANDING and the action view
		// collapses all the same.
		a.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		await("ERROR ERROR_EXPANDING");
		assertFalse(refresh.isActionViewExpanded());
		// readStatus returns the status the manager stored.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio503990_PlaylistManager.readStatus(app));
		// After the failed refresh the rows still show the list expanded earlier.
		assertEquals(A_EXPANDED, shown(a));
	}

	@Test
	public void playlistRulesForTheModesShuffleAndKinds() {
		// Types are given as text, padded " Podcast " and upper-case "STREAM" among them. The next
		// assertion gives the kind each text and source yields.
		Playlist p = new Playlist.PlaylistExpander(app).setSources(
			new String[] {"http://localhost:8000/podcast.xml", "http://localhost:8000/stream", "http://localhost:8000/remote.ogg", "audio/soft_alarm.ogg"},
			new String[] {"Feed", "Radio", "Song", "Alarm"},
			new String[] {"", "", "", ""},
			new String[] {" Podcast ", "STREAM", "", "odd"}).build();
		assertEquals(Arrays.asList(AudioItem.ItemType.PODCAST, AudioItem.ItemType.STREAM, AudioItem.ItemType.FILE, AudioItem.ItemType.ASSET),
			Arrays.asList(p.getItem(0).type, p.getItem(1).type, p.getItem(2).type, p.getItem(3).type));
		// Audio503990's arrays can be expanded and Audio504012's cannot. Zero resource ids give
		// false.
		assertTrue(Playlist.isExpandable(app, R.array.Audio503990_track_types, R.array.Audio503990_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio504012_track_types, R.array.Audio504012_track_files));
		assertFalse(Playlist.isExpandable(app, 0, 0));

		// Past the end: OFF stays on the last track when asked and stops when a track ends.
		p.setCurrentIndex(3);
		// Under OFF, a MANUAL advance at the last index, 3, stays at 3.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.AUTOMATIC);
		// An AUTOMATIC advance past the end leaves -1, meaning no current track.
		assertEquals(-1, p.getCurrentIndex());
		p.previous();
		// previous from -1 goes to 0. A second previous stays at 0, since OFF does not wrap at the
		// start.
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		// ONE_TRACK repeats only when a track ends; ALL_TRACKS wraps both ways.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		// Under ONE_TRACK a MANUAL advance still moves on, from 0 to 1.
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(3);
		p.advance(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		// Under ALL_TRACKS, previous at index 0 wraps to 3.
		p.previous();
		assertEquals(3, p.getCurrentIndex());

		AudioItem current = p.getItem(1);
		p.setCurrentIndex(1);
		// Ten shuffles each keep the very same object as the current item, checked by identity.
		for (int i = 0; i < 10; i++) {
			p.shuffle();
			assertTrue(current == p.getCurrentItem());
		}
	}

	private <T extends Activity> T launch(Class<T> type) {
		// Launches with ACTION_MAIN aimed at the class, then idles the main looper so work posted
		// during setup runs.
		ActivityController<T> screen = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).setClassName(app, type.getName())).setup();
		screens.add(screen);
		shadowOf(getMainLooper()).idle();
		return screen.get();
	}

	private void close(Activity activity) throws Exception {
		for (ActivityController<?> screen : screens) {
			if (screen.get() == activity) {
				screen.pause().stop().destroy();
				screens.remove(screen);
				break;
			}
		}
		// Runs the services so the closed screen's last requests are handled before the test goes
		// on.
		device.runServices(300, 5000);
	}

	/** Runs the services until Audio503990's manager has sent these broadcasts, or 20 s pass. */
	private void await(String... expected) throws Exception {
		heard.clear();
		for (int i = 0; i < 400 && heard.size() < expected.length; i++) {
			device.runServices(50, 1000);
		}
		// One more run after the count is reached, so a broadcast beyond the expected ones also
		// fails the comparison.
		device.runServices(100, 1000);
		assertEquals(Arrays.asList(expected), heard);
	}

	/** The titles the screen's list shows. */
	/** The titles of the rows on screen. */
	private static List<String> shown(Activity activity) {
		// Idles first, so pending layout has run before the rows are read.
		shadowOf(getMainLooper()).idle();
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** The text the share item sends; with nothing playing it names the list's current track. */
	private static String share(Activity activity) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// getNextStartedActivity takes the intent from the queue, so each call reads the intent
		// its own click started.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The options menu in the screen's action bar. */
	private static Menu menu(Activity activity) {
		// Reads the menu from the Toolbar with id action_bar, so the overflow menu never has to be
		// opened.
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}
}
