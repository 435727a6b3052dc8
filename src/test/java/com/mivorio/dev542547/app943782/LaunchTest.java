/*
 * Checks the app's start path. The first test starts the media server, registers the same media
 * folder with Device and binds AudioService, then asks the package manager for every launcher
 * activity in this package. It builds each one through Robolectric, lets the services run and
 * records the row titles under the activity's simple class name. The whole map is compared at
 * once, so a launcher entry too many or too few, a reordered row or a renamed class all fail. The
 * second test reads the decode format Glide uses from the bitmaps that preFill leaves in the pool.
 */
package com.mivorio.dev542547.app943782;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.prefill.PreFillType;
import com.mivorio.dev542547.app943782.stubs.Device;
import com.mivorio.dev542547.app943782.stubs.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start path: the launcher lists the four screens, each opens with its playlist, and
 * Glide takes its options from GlideConfiguration, named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough for every row of the longest list
public class LaunchTest {
	/**
	 * The application Robolectric builds for the test. Both tests read the package manager and
	 * Glide from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherStartsEachScreenWithItsPlaylist() throws Exception {
		// Keyed by simple class name, because that is how the loop stores what it reads. Each list
		// runs from the top row down.
		Map<String, List<String>> expected = new HashMap<String, List<String>>();
		expected.put("Audio503990", Arrays.asList("Episode One", "Episode Two", "Morning Bell", "Stand-in Radio"));
		expected.put("Audio504002", Arrays.asList("Evening Chime", "Episode One", "Episode Two", "Stand-in Radio", "Remote Song"));
		expected.put("Audio504012", Arrays.asList("Morning Bell", "Evening Chime", "Soft Alarm", "Remote Song", "Stand-in Radio"));
		expected.put("Audio504013", Arrays.asList("Stand-in Radio", "Soft Alarm", "Remote Song"));

		// The finally block stops the server even when an assertion fails.
		MediaServer server = MediaServer.start(new File("stubs/media"), 8000);
		try {
			Device device = new Device();
			device.registerMedia(new File("stubs/media"), "http://localhost:8000/");
			// The audio service is bound before any activity is built.
			device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
			// setPackage limits the query to this app's own launcher activities.
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			Map<String, List<String>> shown = new HashMap<String, List<String>>();
			for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
				// The copy keeps main's action, category and package and only sets the component,
				// so each screen gets the same launch intent.
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
				// setup() runs create, start, resume and visible, so the list has been laid out
				// before its rows are read.
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				// Lets the started services run, so a screen's playlist reaches its list before
				// the titles are taken.
				device.runServices(1000, 20000);
				shown.put(type.getSimpleName(), rowTitles(activity));
			}
			assertEquals(expected, shown);
		} finally {
			server.stop();
		}
	}

	@Test
	public void glideAppliesGlideConfigurationFromManifest() {
		// Bitmaps that preFill makes without a config take Glide's decode format: ARGB_8888 only
		// under PREFER_ARGB_8888 (the default, PREFER_RGB_565, gives RGB_565).
		Glide glide = Glide.get(app);
		// The pool is emptied first, so the bitmap found afterwards can only come from this
		// preFill.
		glide.clearMemory();
		glide.preFillBitmapPool(new PreFillType.Builder(64));
		// The prefill work runs on the main looper, so the looper is idled before the pool is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(glide.getBitmapPool().get(64, 64, Bitmap.Config.ARGB_8888));
	}

	// The titles in the list's rows, top to bottom.
	private static List<String> rowTitles(Activity activity) {
		// Only the rows attached to the RecyclerView are read. The tall qualifier on the class is
		// what keeps every row of the longest list attached.
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}
}
