/*
 * Checks that a long press on a track can make it the ringtone, notification or alarm sound, and
 * that each refusal case starts nothing. Each test launches a screen, then builds a row's context
 * menu and selects the item of one group: group 1 is ringtone, 2 notification and 3 alarm. Setup
 * grants every precondition, and each refusal test removes one of them. The receiver gathers the
 * RINGTONE_SET and ERROR broadcasts into results, in the order they arrive. Success is read from
 * that list, from RingtoneManager's defaults and from the bytes written to the captured MediaStore
 * streams. A refusal is read from the latest toast and from the services that were started.
 */
package com.mivorio.dev542547.app943782;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A track's long press sets it as ringtone, notification or alarm sound through
 * SetRingtoneService, and the screens' refusals start nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the action names; it ends in a dot, so an action reads SERVICE + "RINGTONE_SET".
	 */
	private static final String SERVICE = "com.mivorio.dev542547.app943782.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and polled by awaitResults; its order is the order in which the
	 * settings were reported.
	 */
	private final List<String> results = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			results.add(intent.getAction());
		}
	};
	private MediaServer server;
	private Device device;

	@Before
	public void setUp() throws Exception {
		// The server serves the same folder, on the same port, as the base URL registered two
		// lines below, so remote tracks resolve to these files.
		server = MediaServer.start(new File("stubs/media"), 8000);
		device = new Device();
		device.registerMedia(new File("stubs/media"), "http://localhost:8000/");
		device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
		// Write settings and storage granted, storage mounted: each test takes one away.
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Undoes setUp so that the next test starts without this receiver and can open port 8000
		// again.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	@Test
	public void ringtoneFromAssetAndAlarmFromRemoteFileBecomeTheDefaults() throws Exception {
		Activity screen = launch(Audio504012.class);
		// The copies go into MediaStore entries 1 and 2.
		ContentResolver resolver = device.service(SetRingtoneService.class).getContentResolver();
		// The first insert must be the asset copy, so that it gets entry 1; awaitResults(1) below
		// makes the second select wait until the first has finished.
		shadowOf(resolver).setNextDatabaseIdForInserts(0);
		ByteArrayOutputStream ringtone = new ByteArrayOutputStream();
		ByteArrayOutputStream alarm = new ByteArrayOutputStream();
		Uri ringtoneUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
		Uri alarmUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "2");
		// The shadow resolver hands out these streams for the two URIs, so the bytes the service
		// copies can be compared afterwards.
		shadowOf(resolver).registerOutputStream(ringtoneUri, ringtone);
		shadowOf(resolver).registerOutputStream(alarmUri, alarm);

		select(screen, 0, 1); // Morning Bell, a bundled asset
		awaitResults(1);
		select(screen, 3, 3); // Remote Song, from the media server
		awaitResults(2);

		// Two successes and no ERROR broadcast; List.toString gives the "[a, b]" form.
		assertEquals("[" + SERVICE + "RINGTONE_SET, " + SERVICE + "RINGTONE_SET]", results.toString());
		assertEquals(ringtoneUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(alarmUri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// Only ringtone and alarm were chosen, so the notification default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		try (InputStream in = app.getAssets().open("audio/morning_bell.ogg")) {
			assertArrayEquals(readAll(in), ringtone.toByteArray());
		}
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote.ogg").toPath()), alarm.toByteArray());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
		// entry gives "folder ringtone notification alarm". Row 0 with group 1 must land in
		// Ringtones with only IS_RINGTONE true.
		assertEquals("Ringtones true false false", entry(inserts.get(0).getContentValues()));
		assertEquals("Alarms false false true", entry(inserts.get(1).getContentValues()));
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		Audio504013 screen = launch(Audio504013.class);
		select(screen, 0, 2); // Stand-in Radio as notification sound
		// The toast text is formatted with the name of the sound type that was refused.
		assertRefused(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)));
	}

	@Test
	public void withoutTelephonyTheRingtoneEntryIsMissingAndRefused() throws Exception {
		Audio503990 screen = launch(Audio503990.class);
		// Built while the phone type is still the default, so this menu still holds the ringtone
		// item (group 1) and can be selected after telephony is gone.
		MenuItem ringtone = group(contextMenu(screen, 2), 1); // a menu opened while the phone radio was on
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Menu menu = contextMenu(screen, 2);
		// A menu built without telephony has no ringtone group, and the next item, the
		// notification entry of row 2, comes first.
		assertNull(group(menu, 1));
		assertEquals(2, group(menu, 2).getItemId());
		// Selecting the ringtone item from the older menu must still be refused, with the wifi
		// message.
		screen.onContextItemSelected(ringtone);
		assertRefused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
	}

	@Test
	public void withoutExternalStorageNothingIsSet() throws Exception {
		Audio503990 screen = launch(Audio503990.class);
		// Storage is unmounted only after launch, so the screen starts up normally and only the
		// selection meets the missing storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(screen, 2, 3); // Morning Bell as alarm sound
		assertRefused(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));
	}

	@Test
	public void declinedStoragePermissionSetsNothing() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = launch(Audio504012.class);
		select(screen, 1, 2); // Evening Chime as notification sound
		// The screen asked for the storage permission with request code 2; the same code is passed
		// back below together with a denial.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		// A null toast: a declined permission shows no message, and the service still must not
		// start.
		assertRefused(null);
	}

	private <T extends Activity> T launch(Class<T> type) throws Exception {
		// setup() takes the activity through create, start and resume; the services then run so
		// that the playlist is ready before rows are selected.
		T screen = Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
		device.runServices(1000, 20000);
		return screen;
	}

	/** The long press on a row: its context menu, as the row's listener fills it. */
	private static Menu contextMenu(Activity screen, int index) {
		// The row must be scrolled into place and laid out on the main looper first; otherwise
		// findViewHolderForAdapterPosition gives null and the next call fails.
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu lets the row's context menu listener add its items to the builder, as
		// a real long press would.
		list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first item of the group, or null if the menu has none. select then passes that
	 * null on to onContextItemSelected.
	 */
	private static MenuItem group(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private static void select(Activity screen, int index, int group) {
		screen.onContextItemSelected(group(contextMenu(screen, index), group));
	}

	private void awaitResults(int count) throws Exception {
		// Runs the services until count broadcasts have arrived or 20 s have passed; it does not
		// fail by itself, and the asserts that follow catch a shortfall.
		for (long end = System.currentTimeMillis() + 20000; results.size() < count && System.currentTimeMillis() < end; ) {
			device.runServices(200, 5000);
		}
	}

	/** The toast says why (none for a declined permission), and no service is started. */
	private void assertRefused(String toast) throws Exception {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		Intent started;
		// getNextStartedService takes each recorded start off the queue, so the loop checks every
		// one and stops when none is left.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
		}
	}

	/** The entry's folder and its ringtone, notification and alarm flags. */
	private static String entry(ContentValues values) {
		// For example "Alarms false false true": the relative path, then IS_RINGTONE,
		// IS_NOTIFICATION and IS_ALARM.
		return values.getAsString(MediaStore.Audio.Media.RELATIVE_PATH) + " " + values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE)
				+ " " + values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION) + " " + values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns no more bytes, giving the whole asset to compare with what the
		// service wrote.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
