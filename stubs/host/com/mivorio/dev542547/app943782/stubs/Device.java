/*
 * Gives a Robolectric test the device parts it lacks. registerMedia reads each Ogg Vorbis file's
 * final granule position, sample rate and comment tags, and registers them with the MediaPlayer
 * and MediaMetadataRetriever shadows, keyed by asset offset or by URL. runServices drains the main
 * looper and hands each started intent to service(), which builds one instance per class and
 * caches it, so bound and started calls reach the same object.
 */
package com.mivorio.dev542547.app943782.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the parts of a device that Robolectric, the host, leaves out:
 * <ul>
 * <li>the audio decoders: Robolectric's MediaPlayer and MediaMetadataRetriever decode nothing, so
 * {@link #registerMedia} reads the length and tags of each Ogg Vorbis track (the bundled assets and
 * the media server's files) and registers them with Robolectric's shadows;</li>
 * <li>the system's service manager: Robolectric only records startService and bindService, so
 * {@link #runServices} delivers each started intent to its service, one instance per class, as
 * Android does while a service lives, and {@link #bind} hands a service's binder to bindService;</li>
 * <li>a fresh app process for each Device (see the constructor).</li>
 * </ul>
 */
public final class Device {
	private static final String STREAM = "stream";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	/**
	 * A new Device runs a new app process. Robolectric gives each test a new Application, but
	 * LocalBroadcastManager keeps its one instance per process in a static, which is dropped here.
	 */
	public Device() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers the bundled tracks under assets/audio and the tracks of mediaFolder served at baseUrl. */
	public void registerMedia(File mediaFolder, String baseUrl) throws IOException {
		// Asset descriptors all point into the APK, so they are told apart by their offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		AssetManager assets = app.getAssets();
		for (String name : assets.list("audio")) {
			AssetFileDescriptor afd = assets.openFd("audio/" + name);
			String key = "apk@" + afd.getStartOffset();
			afd.close();
			try (InputStream in = assets.open("audio/" + name)) {
				register(key, readAll(in));
			}
		}
		for (File file : mediaFolder.listFiles()) {
			if (file.getName().endsWith(".ogg") && !file.getName().startsWith(STREAM)) {
				register(baseUrl + file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
		// A live stream has no length (-1) and never ends: an event far away keeps the shadow
		// from completing it at once.
		ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
		stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(baseUrl + STREAM), stream);
	}

	private static void register(String key, byte[] ogg) {
		DataSource source = DataSource.toDataSource(key);
		Map<String, String> tags = new HashMap<String, String>();
		long granule = 0;
		ByteArrayOutputStream packets = new ByteArrayOutputStream();
		// Ogg pages: "OggS", version, type, granule position (8 bytes), serial, sequence, CRC,
		// segment count and table, then the payload.
		for (int at = 0; at + 27 <= ogg.length && ogg[at] == 'O' && ogg[at + 1] == 'g'; ) {
			granule = readLong(ogg, at + 6);
			int segments = ogg[at + 26] & 0xff;
			int size = 0;
			for (int i = 0; i < segments; i++) size += ogg[at + 27 + i] & 0xff;
			int payload = at + 27 + segments;
			if (packets.size() < 65536) packets.write(ogg, payload, size);
			at = payload + size;
		}
		byte[] data = packets.toByteArray();
		// The identification header (30 bytes) holds the sample rate; the comment header follows.
		int rate = readInt(data, 12);
		int at = 30 + 7;
		at += 4 + readInt(data, at);
		int count = readInt(data, at);
		at += 4;
		for (int i = 0; i < count; i++) {
			int length = readInt(data, at);
			String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
			at += 4 + length;
			int eq = comment.indexOf('=');
			if (eq > 0) tags.put(comment.substring(0, eq).toUpperCase(), comment.substring(eq + 1));
		}
		int duration = rate > 0 ? (int) (granule * 1000 / rate) : 0;
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
		String[] names = {"TITLE", "ARTIST", "ALBUM", "DATE"};
		int[] codes = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		for (int i = 0; i < names.length; i++) {
			if (tags.containsKey(names[i])) ShadowMediaMetadataRetriever.addMetadata(source, codes[i], tags.get(names[i]));
		}
	}

	/** Creates the service (once) and makes bindService hand out its binder. */
	public <T extends Service> T bind(Class<T> type, Intent intent) {
		T service = service(type);
		// onBind runs again on every call here, unlike Android, which calls it once and reuses the
		// binder for later binds with an equal intent.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/**
	 * Runs the main looper and every started service until nothing is left to do and no work is
	 * in flight for quietMillis, or timeoutMillis pass.
	 */
	public void runServices(long quietMillis, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// One startId counter is shared by all services, unlike Android, which counts
				// start requests for each service separately.
				service(type).onStartCommand(intent, 0, ++startId);
			}
			if (busy) quietSince = System.currentTimeMillis();
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	private static long readLong(byte[] b, int at) {
		return (readInt(b, at) & 0xffffffffL) | (long) readInt(b, at + 4) << 32;
	}
}
