package com.mivorio.dev542547.app943782;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev542547.app943782.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' base class and helpers: toolbar, tint and options menu, share text,
 * the paused time's blink, and what a recreated screen keeps.
 */
// Tall enough to lay out every row of the lists.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The URL that file-type items share and that the Remote Song row plays; it matches the base
	 * URL registered in setUp.
	 */
	private static final String REMOTE = "http://localhost:8000/remote.ogg";
	private Device device;
	/**
	 * Kept so that a test can put a playlist into the service before launching a screen.
	 */
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.registerMedia(new File("stubs/media"), "http://localhost:8000/");
		service = device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
	}

	@Test
	public void screensOpenWithToolbarTintAndMenu() {
		checkScreen(launch(Audio503990.class).get(), R.string.Audio503990_activity_title, true);
		Audio504012 screen = launch(Audio504012.class).get();
		// Audio503990 has a refresh entry and Audio504012 does not; both start with shuffle and
		// repeat off.
		Menu menu = checkScreen(screen, R.string.Audio504012_activity_title, false);

		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		// onPrepareOptionsMenu reapplies the check marks, so the two selections above must now
		// show as checked.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		// Nothing has been played yet, so going to the current track only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsNowPlayingOrTrackOrAppTitle() throws Exception {
		Audio504012 screen = launch(Audio504012.class).get();
		MenuItem share = menu(screen).findItem(R.id.share);
		screen.onOptionsItemSelected(share);
		// With nothing playing, the share text falls back to the app title.
		assertEquals("Listening to Audio Player", sharedText(screen));

		// Row 3 is Remote Song, a file item, so once it plays the share text ends with its URL.
		row(screen, 3).performClick();
		device.runServices(300, 5000);
		screen.onOptionsItemSelected(share);
		assertEquals("Listening to Remote Song " + REMOTE, sharedText(screen));
		// The context share of row 1, an asset, names only the title: assets get no URL.
		assertEquals("Listening to Evening Chime", contextShare(screen, 1));
	}

	@Test
	public void shareTextNamesArtistAlbumYearAndUrlOfShareableItems() {
		Playlist tagged = new Playlist("Audio504012/playlist_2", Arrays.asList(
				item("audio/morning_bell.ogg", "Song", "Ann", "Best", "2001", AudioItem.ItemType.ASSET),
				item(REMOTE, "Remote", "", "", "", AudioItem.ItemType.FILE),
				item(REMOTE, "Live", "", "Hits", "1999", AudioItem.ItemType.FILE),
				item(REMOTE, "", "Ann", "", "", AudioItem.ItemType.FILE)));
		// The first item becomes the list's current item; the screen is launched only after the
		// service has this playlist.
		tagged.setCurrentIndex(0);
		service.setPlaylist(tagged);
		Audio504012 screen = launch(Audio504012.class).get();

		// With no track in the service, the menu shares the list's current item.
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
		// Tags that are not empty go in parentheses, separated by commas; Song is an asset, so no
		// URL follows.
		assertEquals("Listening to Song (Ann, Best, 2001)", sharedText(screen));
		assertEquals("Listening to Remote " + REMOTE, contextShare(screen, 1));
		// An empty artist is skipped, leaving "(Hits, 1999)", and a file item adds its URL.
		assertEquals("Listening to Live (Hits, 1999) " + REMOTE, contextShare(screen, 2));
		// With an empty title and empty tags except the artist, the item is shared as just its
		// URL.
		assertEquals("Listening to " + REMOTE, contextShare(screen, 3));
	}

	@Test
	public void pausedTimeBlinksUntilPlayOrStop() throws Exception {
		Audio504012 screen = launch(Audio504012.class).get();
		View time = screen.findViewById(R.id.time_current);
		screen.findViewById(R.id.play).performClick();
		device.runServices(300, 5000);

		// A pause must start the blink; play and stop must each end it with the time visible.
		screen.findViewById(R.id.pause).performClick();
		device.runServices(300, 5000);
		assertBlinksToHidden(time);
		screen.findViewById(R.id.play).performClick();
		device.runServices(300, 5000);
		assertSteadilyVisible(time);

		screen.findViewById(R.id.pause).performClick();
		device.runServices(300, 5000);
		assertBlinksToHidden(time);
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
		device.runServices(300, 5000);
		assertSteadilyVisible(time);
	}

	@Test
	public void recreatedScreenKeepsTrackInfoDialogAndTitle() throws Exception {
		ActivityController<Audio504012> controller = launch(Audio504012.class);
		row(controller.get(), 0).performClick();
		device.runServices(300, 5000);
		controller.get().findViewById(R.id.pause).performClick();
		contextItem(controller.get(), 0, 6);
		device.runServices(500, 10000);
		assertEquals("Morning Bell", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

		// Recreation must keep the track shown in the new screen's header as well as its info.
		controller.recreate();
		device.runServices(300, 5000);
		Audio504012 screen = controller.get();
		assertEquals("Morning Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
		// Android now rebuilds the showing managed dialog; Robolectric's showDialog keeps none, so
		// its two calls are made here.
		Dialog dialog = screen.onCreateDialog(2);
		// Dialog 2 is the track info dialog; onPrepareDialog must fill it from what the recreated
		// screen kept.
		screen.onPrepareDialog(2, dialog);
		dialog.show();
		assertEquals("Morning Bell", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void screenRecreatedWhileExpandingKeepsRefreshProgress() throws Exception {
		// A feed server that never answers keeps the manager expanding.
		ServerSocket silent = new ServerSocket(8000);
		ActivityController<Audio503990> controller = launch(Audio503990.class);
		try {
			// Waits until the manager starts expanding; the silent socket keeps the request
			// waiting, so the state cannot flip back.
			runServicesWhile(controller.get(), false);
			assertTrue(menu(controller.get()).findItem(R.id.refresh).isActionViewExpanded());

			// After recreation, the new screen's refresh item must still be expanded, showing
			// progress.
			controller.recreate();
			MenuItem refresh = menu(controller.get()).findItem(R.id.refresh);
			assertNotNull(refresh);
			assertTrue(refresh.isActionViewExpanded());
		} finally {
			silent.close();
		}
		// The expansion fails once the port closes.
		runServicesWhile(controller.get(), true);
	}

	@Test
	public void timeFormatShowsMinutesThenHours() {
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:59", TimeFormat.format(59000));
		// Under an hour the format is m:ss; 3 600 000 ms is one hour, so the hours part appears
		// and it reads 1:00:00.
		assertEquals("1:00:00", TimeFormat.format(3600000));
	}

	/** Runs the services while the manager's expanding state is the given one, up to 10 s. */
	private void runServicesWhile(Audio503990 screen, boolean expanding) throws Exception {
		// Loops while the state still equals the given one and time is left, then asserts that it
		// changed within the 10 s.
		for (long end = System.currentTimeMillis() + 10000; Audio503990_PlaylistManager.isExpanding(screen) == expanding
				&& System.currentTimeMillis() < end; ) {
			device.runServices(200, 2000);
		}
		assertTrue(Audio503990_PlaylistManager.isExpanding(screen) != expanding);
	}

	private static <T extends Activity> ActivityController<T> launch(Class<T> type) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
	}

	/** The options menu AppCompat built in the toolbar. */
	private static Menu menu(Activity screen) {
		// AppCompat places the options menu on the toolbar with the action_bar id, so this reads
		// the items the screen inflated.
		return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private static Menu checkScreen(AppCompatActivity screen, int title, boolean refresh) {
		assertTrue(screen.getSupportActionBar().isShowing());
		assertEquals(screen.getString(title), screen.getSupportActionBar().getTitle());
		// The dark toolbar theme gives white controls; shuffle and repeat are dimmer when off.
		assertEquals(Color.WHITE, tint(screen, R.id.play));
		int off = tint(screen, R.id.indicator_shuffle);
		// Masking with 0xFFFFFF compares only RGB. The indicator that is off must be white with an
		// alpha strictly between 0 and 0xFF, so it is dimmed.
		assertEquals(Color.WHITE & 0xFFFFFF, off & 0xFFFFFF);
		assertTrue(Color.alpha(off) > 0 && Color.alpha(off) < 0xFF);

		Menu menu = menu(screen);
		for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode}) {
			assertNotNull(menu.findItem(id));
		}
		assertEquals(refresh, menu.findItem(R.id.refresh) != null);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		return menu;
	}

	private static int tint(Activity screen, int id) {
		// Assumes the screen tinted the icon with a PorterDuffColorFilter; any other filter fails
		// the cast.
		return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
	}

	private static View row(Activity screen, int index) {
		// Needs the row to be laid out already; the tall h1000dp screen keeps every row in view.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** Builds the row's context menu and selects the item of the group. */
	private static void contextItem(Activity screen, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Context items carry the row index as their id, so both group and id are matched;
			// with no match it throws.
			if (item.getGroupId() == group && item.getItemId() == index) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context item in group " + group);
	}

	private static String contextShare(Activity screen, int index) {
		// Group 4 is the context menu's share entry.
		contextItem(screen, index, 4);
		return sharedText(screen);
	}

	private static String sharedText(Activity screen) {
		// Takes the next started activity off the queue, so each call reads a new share.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static AudioItem item(String url, String title, String artist, String album, String year, AudioItem.ItemType type) {
		Parcel parcel = Parcel.obtain();
		// Fields are written in the order AudioItem's CREATOR reads them back. The third string is
		// left empty, and the type is written as its enum name.
		for (String s : new String[] {url, title, "", artist, album, year, type.name()}) {
			parcel.writeString(s);
		}
		// The parcel is rewound to its start so that createFromParcel reads from the first string.
		parcel.setDataPosition(0);
		AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return item;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Two half-second ticks show then hide the time, ending hidden. */
	private static void assertBlinksToHidden(View time) {
		tick();
		// The first tick may fall in a visible phase; one more tick lines the check up with the
		// hidden phase, after which visibility alternates on every tick.
		if (time.getVisibility() == View.VISIBLE) tick();
		assertEquals(View.INVISIBLE, time.getVisibility());
		tick();
		assertEquals(View.VISIBLE, time.getVisibility());
		tick();
		assertEquals(View.INVISIBLE, time.getVisibility());
	}

	private static void assertSteadilyVisible(View time) {
		assertEquals(View.VISIBLE, time.getVisibility());
		tick();
		tick();
		// Across two ticks, a full second, the time must not have hidden.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	private static void tick() {
		// Half a second of main-looper time, the length of one blink phase in the asserts above.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
