/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, asset
 * folder and ringtone-type extras, copies the audio into shared storage through saveTrack and
 * copyTrack, and on success makes the new MediaStore entry the default for that type. Every
 * request ends in exactly one local broadcast whose action is PREFIX plus RINGTONE_SET or ERROR.
 * From Android 10 the entry is created first and written through its URI. Before that, the file is
 * written to the public folder first and then registered by path.
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound. The track, a bundled asset or
 * a remote file, is copied into the matching public folder, added to the MediaStore and made the
 * default. The result goes back as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * This prefix starts the extra keys and the two result actions, so senders and receivers must
	 * build the same strings.
	 */
	private static final String PREFIX = "com.mivorio.dev542547.app943782.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing item makes item.url throw NullPointerException in saveTrack, which is reported
		// as ERROR.
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// The default is TYPE_RINGTONE. getDirectory also maps any unknown type to the ringtones
		// folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String result = "ERROR";
		try {
			Uri uri = saveTrack(item, folder, type);
			if (uri != null) {
				// This needs the system's write-settings permission. A SecurityException lands in
				// the catch below and becomes ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// Any failed step is reported as ERROR.
		}

		Intent broadcast = new Intent(PREFIX + result);
		// Every category on an intent must appear in the receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the public folder for the type, under the URL's file name, and adds it
	 * to the MediaStore. Returns its content URI, or null if the MediaStore refused it. From
	 * Android 10 the MediaStore rejects a file path and creates the file itself, so the track is
	 * written through the new entry.
	 */
	private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
		String directory = getDirectory(type);
		// The last URL segment names the file: a url ending in /tones/bell.ogg gives bell.ogg.
		String name = Uri.parse(item.url).getLastPathSegment();
		// With no extension, getFileExtensionFromUrl returns "" and the MIME lookup gives null.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
		// An unknown MIME type falls back to audio/ogg.
		values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/ogg");
		// Exactly one of the three flags is true for each of the three known types.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Audio.Media.RELATIVE_PATH, directory);
			// The entry is created before any bytes exist and is filled through its URI below.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				try {
					// copyTrack closes the stream it is given.
					copyTrack(item, folder, resolver.openOutputStream(uri));
				} catch (IOException e) {
					// No empty entry is left in the sound lists.
					resolver.delete(uri, null, null);
					// Rethrown so the request ends as ERROR.
					throw e;
				}
			}
			return uri;
		}

		// Before Android 10 the track is written straight into the public folder on external
		// storage.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is ignored. A missing folder shows up as FileNotFoundException from
		// FileOutputStream, which is reported as ERROR.
		dir.mkdirs();
		// A file with the same name is overwritten.
		File file = new File(dir, name);
		copyTrack(item, folder, new FileOutputStream(file));
		// The DATA path points the entry at the file just written.
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		// The insert comes after the copy, so a failed copy adds no MediaStore entry.
		return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static String getDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	// Writes the asset (folder + "/" + url, or url alone without a folder) or the remote file to
	// out, and closes it.
	private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		// try-with-resources closes out on every path, so callers need not close the stream they
		// pass in.
		try (OutputStream output = out) {
			InputStream in;
			// For an asset, folder "sounds" with url "bell.ogg" opens sounds/bell.ogg. An empty
			// folder opens url alone.
			if (item.isAsset()) {
				in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
			} else {
				// The status code is not checked. For an HTTP error status, getInputStream throws
				// IOException, which becomes ERROR.
				connection = (HttpURLConnection) new URL(item.url).openConnection();
				in = connection.getInputStream();
			}
			try (InputStream input = in) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			}
		} finally {
			// The connection is disconnected after both streams have been closed.
			if (connection != null) connection.disconnect();
		}
	}
}
