/*
 * Drives playback the way a user would. Each test builds screens, taps rows or clicks controls,
 * then advances the main looper's clock and lets Device run services, so AudioService settles
 * before the service state, the screen's labels and the play and pause buttons are checked. setUp
 * starts the server and binds one AudioService that every screen in the test shares, which is why
 * a track started on one screen is seen from another. Every helper that clicks also runs the
 * services, so an assertion placed right after it sees settled state.
 */
package com.mivorio.dev542547.app943782;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the screens: tap to play, the controls, the end of a track by repeat mode,
 * tracks that cannot play, PLAY by PendingIntent for a playlist loaded later, the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The base address the media folder is registered under. The error test appends file names to
	 * it to name the sources ShadowMediaPlayer must fail.
	 */
	private static final String HOST = "http://localhost:8000/";
	private MediaServer server;
	private Device device;
	/**
	 * The instance bind returns. Tests read playback state from it directly rather than through a
	 * screen.
	 */
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		File media = new File("stubs/media");
		server = MediaServer.start(media, 8000);
		device = new Device();
		device.registerMedia(media, HOST);
		// Bound once per test, before any screen is launched.
		service = device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
	}

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed, so each setUp starts its own server.
		server.stop();
	}

	@Test
	public void tapPlaysTrackAndScreenAndNotificationFollow() throws Exception {
		Activity b = launch(Audio504012.class);
		tap(b, 1);
		assertTrue(service.isPlaying());
		assertEquals("Evening Chime", text(b, R.id.track_title));
		int duration = service.getDuration();
		// A track longer than 2 s is not reached by the 1.1 s idle below, so it is still playing
		// when the labels are checked.
		assertTrue(duration > 2000);
		assertEquals(duration, ((SeekBar) b.findViewById(R.id.seekbar)).getMax());
		// The label is checked against the app's own TimeFormat output rather than against a fixed
		// string.
		assertEquals(TimeFormat.format(duration), text(b, R.id.time_total));
		assertButtons(b, true);
		// After 1100 ms on the fake clock the current-time label reads 0:01 and the seek bar is at
		// 1000 ms or more.
		idle(1100);
		assertEquals("0:01", text(b, R.id.time_current));
		assertTrue(((SeekBar) b.findViewById(R.id.seekbar)).getProgress() >= 1000);

		// The service must still be in foreground. The content intent of its notification must
		// open Audio504012 with fromNotification set.
		ShadowService shadow = shadowOf(service);
		assertFalse(shadow.isForegroundStopped());
		Notification n = shadow.getLastForegroundNotification();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(Audio504012.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void controlsPausePlaySeekNextPrevStop() throws Exception {
		Activity b = launch(Audio504012.class);
		// Row 0 of Audio504012 is Morning Bell.
		tap(b, 0);
		idle(1000);
		click(b, R.id.pause);
		assertTrue(service.isPaused());
		assertButtons(b, false);
		// The position is taken and then the clock runs 600 ms. An unchanged position shows the
		// player does not advance while paused.
		int at = service.getPosition();
		idle(600);
		assertEquals(at, service.getPosition());
		// While paused the current-time label is INVISIBLE rather than GONE, so it keeps its space
		// in the layout.
		assertEquals(View.INVISIBLE, b.findViewById(R.id.time_current).getVisibility());

		click(b, R.id.play);
		assertTrue(service.isPlaying());
		// Play resumes the same track; it does not move to the next one.
		assertEquals("Morning Bell", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, b.findViewById(R.id.time_current).getVisibility());
		assertButtons(b, true);

		SeekBar bar = b.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true and 2000 ms. idle(0) then
		// runs the posted work without moving the clock.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		idle(0);
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(b, R.id.time_current));

		// Next and then previous bring back Morning Bell, and playback goes on through both.
		click(b, R.id.next);
		assertEquals("Evening Chime", text(b, R.id.track_title));
		click(b, R.id.prev);
		assertEquals("Morning Bell", text(b, R.id.track_title));
		assertTrue(service.isPlaying());

		// Another screen's next and previous move only its own row.
		Activity c = launch(Audio504013.class);
		click(c, R.id.next);
		// The first next gives a starting row in Audio504013's list. The following next and
		// previous are measured from it.
		int row = currentRow(c);
		click(c, R.id.next);
		assertEquals(row + 1, currentRow(c));
		click(c, R.id.prev);
		assertEquals(row, currentRow(c));
		// The service still plays Morning Bell at index 0, so Audio504013's buttons moved only the
		// activated row of its own list.
		assertEquals("Morning Bell", service.getCurrentItem().title);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		// Stop is reached through the options menu; it has no button on screen.
		b.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		device.runServices(300, 5000);
		assertTrue(service.isStopped());
		// Once stopped, the title falls back to the no_track string.
		assertEquals(b.getString(R.string.no_track), text(b, R.id.track_title));
		assertButtons(b, false);
		// Stopping also ends the service's foreground mode.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void trackEndAdvancesByRepeatMode() throws Exception {
		// Audio504013: Stand-in Radio, Soft Alarm, Remote Song.
		Activity c = launch(Audio504013.class);
		// Row 1 of Audio504013 is Soft Alarm.
		tap(c, 1);
		// With repeat OFF, which is where the mode starts, the end of Soft Alarm moves on to
		// Remote Song and playback continues.
		endTrack();
		assertEquals("Remote Song", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertEquals("Remote Song", text(c, R.id.track_title));

		// OFF stops after the last track.
		endTrack();
		assertTrue(service.isStopped());

		// Each click on the indicator steps the mode, here from OFF to ONE_TRACK and later to
		// ALL_TRACKS.
		click(c, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Tapping row 2 starts Remote Song again, since the previous end of track left the service
		// stopped.
		tap(c, 2);
		endTrack();
		assertEquals("Remote Song", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		// A position under 500 ms shows the same track restarted from its beginning.
		assertTrue(service.getPosition() < 500);

		click(c, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// ALL_TRACKS wraps from the last index, 2, back to index 0.
		endTrack();
		assertEquals("Stand-in Radio", service.getCurrentItem().title);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void unplayableTrackEndsInErrorAndStopped() throws Exception {
		// The stream cannot be opened; Remote Song fails while playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "stream"), new IOException("refused"));
		// Registers a 3000 ms track that reports MEDIA_ERROR_UNKNOWN 500 ms into playback, under
		// the remote.ogg address.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "remote.ogg"), info);
		Activity b = launch(Audio504012.class);

		tap(b, 4);
		assertTrue(service.isStopped());
		// The title begins with the track name and carries the exception's message. The first
		// argument puts the real title into the failure report.
		assertTrue(text(b, R.id.track_title), text(b, R.id.track_title).startsWith("Stand-in Radio"));
		assertTrue(text(b, R.id.track_title).contains("refused"));
		assertButtons(b, false);

		// Row 3 is Remote Song. It starts playing because its error is scheduled for 500 ms in.
		tap(b, 3);
		assertTrue(service.isPlaying());
		// 600 ms on the clock passes the error scheduled at 500 ms.
		idle(600);
		device.runServices(300, 5000);
		assertTrue(service.isStopped());
		assertTrue(text(b, R.id.track_title), text(b, R.id.track_title).startsWith("Remote Song"));
		assertButtons(b, false);
	}

	@Test
	public void pendingPlayStartsOnceManagerLoadsPlaylist() throws Exception {
		// The service plays another screen's list; Audio503990 expands and saves its own.
		tap(launch(Audio504012.class), 0);
		Activity a = launch(Audio503990.class);
		// Read after the screen has launched, so the PLAY names the playlist this screen made
		// current.
		String id = Audio503990_PlaylistManager.getCurrentPlaylist().id;
		// No screen path sends it: "cache and play" (Audio503990, context group 11) hands it to
		// AudioCacheService, whose cache is never opened, so nothing is downloaded or played.
		// The PLAY is built here as the screen builds it, for Episode One.
		String extra = "com.mivorio.dev542547.app943782.extra.";
		Intent play = new Intent("com.mivorio.dev542547.app943782.audio.action.PLAY", null, a, AudioService.class);
		play.putExtra(extra + "TRACK_INDEX", 0);
		play.putExtra(extra + "PLAYER_TYPE", 0);
		play.putExtra(extra + "PLAYLIST_ID", id);
		// The prefix and the load intent tell the service which manager to ask, and how, when it
		// does not yet hold a playlist with this id.
		play.putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio503990_PlaylistManager.getActionPrefix());
		play.putExtra(extra + "TITLE", "Episode One");
		Intent load = Audio503990_PlaylistManager.createLoadIntent(a, "Audio503990_playlist.json");
		// The load is wrapped as a service PendingIntent, so the service can send it itself.
		play.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 2, load, 0));
		// Under Robolectric, send records the service start. The next line hands the recorded
		// intent to the bound service by hand.
		PendingIntent.getService(a, 1, play, 0).send();

		service.onStartCommand(shadowOf(a.getApplication()).getNextStartedService(), 0, 1);
		// Right after the PLAY the service still has Morning Bell from Audio504012, because the
		// new playlist has not been loaded yet.
		assertEquals("Morning Bell", service.getCurrentItem().title);
		// Running the services lets the manager load the saved file and the service switch to it.
		device.runServices(500, 10000);
		assertEquals(id, service.getPlaylist().id);
		assertEquals("Episode One", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertEquals("Episode One", text(a, R.id.track_title));
	}

	@Test
	public void autoPlayTrackKeepsPlayingThroughRotation() throws Exception {
		for (Class<? extends Activity> type : Arrays.asList(Audio504012.class, Audio504013.class)) {
			// AutoPlayTrack makes the screen start playback with no tap. The assertion after the
			// service run checks that it did.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("AutoPlayTrack", 1);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			device.runServices(500, 20000);
			assertTrue(type.getName(), service.isPlaying());
			AudioItem item = service.getCurrentItem();
			idle(1000);
			// recreate() rebuilds the activity as a rotation does. The same item and a position of
			// at least 1000 ms show the new screen neither restarted nor switched the track, even
			// though its intent still carries AutoPlayTrack.
			screen.recreate();
			device.runServices(500, 20000);
			assertEquals(item, service.getCurrentItem());
			assertTrue(type.getName(), service.getPosition() >= 1000);
		}
	}

	private Activity launch(Class<? extends Activity> type) throws Exception {
		Activity activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
		// Runs the services so the screen's playlist is in place before the activity is returned.
		device.runServices(500, 20000);
		return activity;
	}

	/** Taps a row as the adapter's click listener takes it. */
	private void tap(Activity activity, int row) throws Exception {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolls first, because findViewHolderForAdapterPosition gives null for a row that has
		// not been laid out.
		list.scrollToPosition(row);
		idle(100);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		device.runServices(300, 5000);
	}

	private void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		device.runServices(300, 5000);
	}

	/** Runs the clock past the end of the current track. */
	private void endTrack() throws Exception {
		// Idles for the time left plus 100 ms, so the clock ends past the end of the track and not
		// exactly on it. For example, a duration of 3000 and a position of 1200 give 1900 ms.
		idle(service.getDuration() - service.getPosition() + 100);
		device.runServices(300, 5000);
	}

	private static void idle(long millis) {
		// idleFor moves the main looper's clock forward and runs every task that falls due on the
		// way.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The activated row of the screen's list, or -1. */
	private static int currentRow(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// getChildAdapterPosition maps the child back to its adapter row, which differs from
			// the child index once the list has scrolled.
			if (list.getChildAt(i).isActivated()) return list.getChildAdapterPosition(list.getChildAt(i));
		}
		return -1;
	}

	private static void assertButtons(Activity activity, boolean playing) {
		// When playing, play is GONE and pause is VISIBLE; the reverse holds otherwise. Only one
		// of the two buttons takes space at a time.
		assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}
}
