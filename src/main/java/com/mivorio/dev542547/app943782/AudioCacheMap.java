/*
 * Keeps one cache map from a source URI to its CacheItem, in order of use, so the least recently
 * used entry comes first and is evicted, with its downloaded file, once the map passes maxEntries.
 * Readers and setters take the map's own lock. Setters change the entry under it, report through
 * changed() after it is released, and return early without a report when nothing changes. newPath
 * picks free file names in the shared cache folder, merge copies another map in, and writeTo and
 * readFrom store the map as JSON through AtomicFile in the same eldest-first order.
 */
package com.mivorio.dev542547.app943782;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URI, least recently used first. Past maxEntries the eldest entry is dropped and
 * its downloaded file deleted. Thread-safe: the screens' sync tasks and the cache services use a
 * map off the main thread. Every change to an entry is reported to statusListener, outside the
 * lock, so the service knows the cache needs saving.
 */
public class AudioCacheMap {

	/** Holds nothing: with no room, every new entry is dropped at once. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface MapDeleteListener {
		void onDeleted(String fromUri, String path, boolean success);
	}

	/**
	 * Read without the lock; changed() copies it into a local before calling it.
	 */
	public StatusCallback statusListener;
	/**
	 * Called from removeEldestEntry, which runs inside put while the map's lock is held, unlike
	 * statusListener.
	 */
	public MapDeleteListener deleteListener;

	/**
	 * Access order (the third constructor argument, true) makes get and put move an entry to the
	 * end, so the first entry is always the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> entries;

	public AudioCacheMap(final int maxEntries, MapDeleteListener listener) {
		deleteListener = listener;
		entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Checked after every insertion: with maxEntries 3, a fourth new key makes the
				// size 4 and the eldest is dropped.
				if (size() <= maxEntries) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a finished download with a non-empty path has a file to delete; the entry
				// itself is dropped either way.
				if (item.downloaded && item.path.length() > 0) {
					// delete() returns false when the file is already gone or cannot be removed,
					// and the listener receives that result.
					boolean success = new File(item.path).delete();
					if (deleteListener != null) {
						deleteListener.onDeleted(eldest.getKey(), item.path, success);
					}
				}
				return true;
			}
		};
	}

	/** The cache folder on external storage, the same for every map. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev542547.app943782/files/audio_cache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last path segment that no file and no other
	 * entry has: "song.mp3", then "song-1.mp3", "song-2.mp3" and so on.
	 */
	public synchronized String newPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// Every character other than a letter, digit, dot, underscore or hyphen becomes "_", so
		// "my song.mp3" turns into "my_song.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		// Because the test is dot > 0, a leading dot stays in the base: ".mp3" gets no extension,
		// and its next try is ".mp3-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// A name is taken while a file exists there or another URI's entry owns it; this URI's own
		// entry never blocks it.
		for (int i = 1; file.exists() || isTaken(fromUri, file.getPath()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}

	/**
	 * Not synchronized itself, because its only caller, newPath, already holds the lock.
	 */
	private boolean isTaken(String fromUri, String path) {
		for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
			if (!entry.getKey().equals(fromUri) && entry.getValue().path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean hasEntry(String fromUri) {
		// containsKey does not count as an access, so checking an entry does not protect it from
		// eviction.
		return entries.containsKey(fromUri);
	}

	/** A copy of the entry, or CacheItem.empty() for a URI without one. */
	public synchronized CacheItem getItem(String fromUri) {
		// In an access-ordered map, get reorders the entries, so even reads must hold the lock,
		// and a read marks the entry as recently used.
		CacheItem item = entries.get(fromUri);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String fromUri) {
		CacheItem item = entries.get(fromUri);
		// A URI without an entry reports NONE.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean isDownloaded(String fromUri) {
		CacheItem item = entries.get(fromUri);
		return item != null && item.downloaded;
	}

	/**
	 * The entry's file path. A bare file name, as the screens pass from CacheItem.fileName, is
	 * taken to be in getDirectory(). Anything else gives "".
	 */
	public synchronized String getPath(String key) {
		CacheItem item = entries.get(key);
		if (item != null) {
			return item.path;
		}
		// With no entry, the key "song.mp3" gives the cache folder plus "/song.mp3", while any key
		// containing "/", such as a URI, gives "".
		if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
			return new File(getDirectory(), key).getPath();
		}
		return "";
	}

	public synchronized String getFileName(String fromUri) {
		CacheItem item = entries.get(fromUri);
		return item != null ? item.fileName : "";
	}

	/** The setters create the entry if it is missing. */
	private CacheItem entry(String fromUri) {
		// The put can evict at once when the map is full; with maxEntries 0, as in EMPTY, the new
		// item is dropped straight away.
		CacheItem item = entries.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			entries.put(fromUri, item);
		}
		return item;
	}

	public void setPath(String fromUri, String path) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			// An unchanged path returns without a report, so repeated calls do not mark the cache
			// as needing a save.
			if (item.path.equals(path)) {
				return;
			}
			item.path = path;
			// The file name is the path's last part: "/cache/song-1.mp3" gives "song-1.mp3".
			item.fileName = new File(path).getName();
			// The state is read under the lock and reported after it is released, so the listener
			// runs without the map's lock held.
			state = item.state;
		}
		changed(fromUri, state);
	}

	public void setStatus(String fromUri, CacheItem.CacheState status) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item.state == status) {
				return;
			}
			item.state = status;
		}
		changed(fromUri, status);
	}

	public void setDownloaded(String fromUri, boolean downloaded) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item.downloaded == downloaded) {
				return;
			}
			item.downloaded = downloaded;
			state = item.state;
		}
		changed(fromUri, state);
	}

	public void setProgress(String fromUri, int progress) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(fromUri);
			if (item.progress == progress) {
				return;
			}
			item.progress = progress;
			state = item.state;
		}
		changed(fromUri, state);
	}

	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
		synchronized (this) {
			CacheItem item = entry(fromUri);
			// The early return needs both values unchanged; changing either one reports once, with
			// the new status.
			if (item.progress == progress && item.state == status) {
				return;
			}
			item.progress = progress;
			item.state = status;
		}
		changed(fromUri, status);
	}

	private void changed(String fromUri, CacheItem.CacheState state) {
		// The local copy keeps a listener that is set to null between the check and the call from
		// causing a failure.
		StatusCallback listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, state);
		}
	}

	/**
	 * Copies in every entry of other. Where both have a URI, other's entry wins: the service
	 * merges its live map into an older one it loaded.
	 */
	public void merge(AudioCacheMap other) {
		// The other map is copied under its own lock and the copy is put in under this one, so the
		// two locks are never held at once.
		LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
				copy.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
		synchronized (this) {
			// putAll goes through put, so each merged key becomes the most recent, and the size
			// limit can evict older entries and delete their files.
			entries.putAll(copy);
		}
	}

	/**
	 * Writes the map as JSON, eldest entry first:
	 * {"entries":[{"uri":…,"state":"DOWNLOADED","downloaded":true,"path":…,"progress":0},…]}.
	 * The file is replaced whole, so a reader never sees half of it.
	 */
	public void writeTo(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			// Only building the JSON holds the map's lock; the slower file write below does not
			// block the map's users.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
							.put("uri", entry.getKey())
							.put("state", item.state.name())
							.put("downloaded", item.downloaded)
							.put("path", item.path)
							.put("progress", item.progress));
				}
			}
			byte[] data = new JSONObject().put("entries", array).toString().getBytes("UTF-8");
			// Writers of one file, such as the saver and the updater, take turns.
			synchronized (AudioCacheMap.class) {
				AtomicFile atomicFile = new AtomicFile(file);
				// startWrite writes to a new file; finishWrite puts it in place only after a full
				// write, and failWrite drops it and keeps the old file.
				FileOutputStream out = atomicFile.startWrite();
				try {
					out.write(data);
				} catch (IOException e) {
					atomicFile.failWrite(out);
					throw e;
				}
				atomicFile.finishWrite(out);
			}
		} catch (JSONException e) {
			// JSON errors are wrapped, so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	/**
	 * Reads a file written by writeTo into a new map without listeners. A missing file throws
	 * FileNotFoundException, and a file that is not such JSON an IOException.
	 */
	public static AudioCacheMap readFrom(File file) throws IOException {
		// readFully also picks up a backup left by an interrupted write, and it throws
		// FileNotFoundException when neither file exists.
		String text = new String(new AtomicFile(file).readFully(), "UTF-8");
		// Entries beyond defaultCacheSize are evicted during the loop, the earliest in the file
		// first, and their downloaded files are deleted as in any eviction.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			JSONArray array = new JSONObject(text).getJSONArray("entries");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				item.downloaded = object.getBoolean("downloaded");
				item.path = object.getString("path");
				// fileName is not stored in the file; it is derived from the path again, as
				// setPath does.
				item.fileName = new File(item.path).getName();
				item.progress = object.getInt("progress");
				// Entries are put back in file order, which writeTo wrote eldest first, so the
				// usage order survives a save and a load.
				map.entries.put(object.getString("uri"), item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}
}
