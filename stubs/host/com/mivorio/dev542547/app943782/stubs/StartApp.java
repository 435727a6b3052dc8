/*
 * Runs each launcher activity of the app under Robolectric against a local media server on port
 * 8000, lets services settle through Device.runServices, and writes a PNG of each window; the
 * server is stopped even when a step fails.
 */
package com.mivorio.dev542547.app943782.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivorio.dev542547.app943782.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host (README: "Start"): the stand-in
 * media server runs on localhost:8000, the {@link Device} does the device's part, and each screen
 * the launcher lists is started through its MAIN/LAUNCHER intent. A PNG of each window is written
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		File media = new File("stubs/media");
		MediaServer server = MediaServer.start(media, 8000);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Device device = new Device();
			device.registerMedia(media, "http://localhost:8000/");
			device.bind(AudioService.class, new Intent("com.mivorio.dev542547.app943782.audio.action.START"));
			File out = new File("target/screens");
			out.mkdirs();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				device.runServices(1500, 20000);
				View window = activity.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(bitmap));
				File png = new File(out, type.getSimpleName() + ".png");
				try (OutputStream stream = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}
				System.out.println("Started " + type.getSimpleName() + ": " + png);
			}
		} finally {
			server.stop();
		}
	}
}
