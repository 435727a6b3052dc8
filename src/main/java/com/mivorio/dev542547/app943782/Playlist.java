/*
 * Holds the track list and playback cursor that screens, managers and the service share, plus two
 * helpers. PlaylistExpander turns parallel string arrays, and on the manager side RSS podcast
 * feeds, into a Playlist. PlaylistLoader round-trips a Playlist through a JSON file. previous,
 * advance and shuffle only move or reorder within the items list; they never add or remove items.
 * currentIndex may hold -1 or a stale value, and every read goes through isValidIndex, so it
 * yields null rather than throwing.
 */
package com.mivorio.dev542547.app943782;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index (-1 = none), the repeat and shuffle modes, and
 * the playback state last copied from the service. Screens build it through PlaylistExpander; the
 * playlist managers expand podcast entries with it and keep it in a file through PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL is a user's prev/next; AUTOMATIC is the service moving on after a track ends. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** Stable id: the screen's save filename, such as "Audio503990/playlist_0". */
	public String id;
	/** Asset folder; may be null or empty. */
	public String folder;
	// Metadata kept by the managers across expansion.
	public String category;
	public String url;
	public String type;
	public String path;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * PlaylistLoader does not write this to the file, so a loaded playlist starts as Stopped.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The list is stored as given, not copied, so changes made through another reference show
	 * here. shuffle reorders it in place, so it must be mutable; build and fromJson pass
	 * ArrayLists.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track. advance also leaves -1 when AUTOMATIC runs past the end without
	 * ALL_TRACKS.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
	}

	/**
	 * True if any entry of the types array is a podcast feed, which needs expansion by the
	 * manager. Reads resources only, and never throws.
	 */
	public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
		try {
			Resources res = ctx.getResources();
			String[] types = res.getStringArray(typesRes);
			String[] files = res.getStringArray(filesRes);
			// types.length alone drives the loop. A shorter files array is padded with "" by at().
			for (int i = 0; i < types.length; i++) {
				if (AudioItem.ItemType.parse(types[i], at(files, i)) == AudioItem.ItemType.PODCAST) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			// missing or odd resources: not expandable
		}
		return false;
	}

	/** Hook run before the screens compare their list with the service's. Nothing to do. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	/** Same logical playlist: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same object. */
	public boolean isSameAs(Object o) {
		return this == o;
	}

	/** Any int is accepted; it is validated where it is used. */
	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The item at i, or null for a bad index. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isCurrentIndex(int i) {
		// This compares raw values, so while currentIndex is -1 no position is current.
		return i == currentIndex;
	}

	/** The url of the item at i, or null for a bad index. */
	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.url : null;
	}

	/** Reorders the items; the current item stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// Collections.shuffle reorders the backing list in place. currentIndex is then found again
		// with equals. For example, the current item moving from slot 2 to slot 5 gives 5. With
		// duplicate equal items, the first one becomes current.
		Collections.shuffle(items);
		// With no valid current item, the index is left as it was, even if it is out of range.
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** True for the same object, or for the same items in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Items are compared position by position with AudioItem.isSame, not with equals.
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Moves back one track. Before the first track ALL_TRACKS wraps to the last, else stays on the first. */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// min clamps a stale index past the end. With 5 items and currentIndex 9, i is 4, the last
		// track. From 0 or -1, i is negative and the repeat mode decides.
		int i = Math.min(currentIndex, items.size()) - 1;
		if (i < 0) {
			// With 5 items, ALL_TRACKS moves from 0 to 4. OFF and ONE_TRACK stay at 0.
			i = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = i;
	}

	/**
	 * Moves forward by the repeat mode. AUTOMATIC with ONE_TRACK keeps the index; MANUAL ignores
	 * ONE_TRACK. Past the end, ALL_TRACKS wraps to 0; otherwise MANUAL stays on the last track and
	 * AUTOMATIC sets the index to -1, which tells the service to stop.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// This returns before any change, so the same index stays current.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		// From -1 this starts at 0. A stale index is not clamped here: with 3 items at index 7, i
		// is 8 and is handled as past the end.
		int i = currentIndex + 1;
		// With 3 items at index 2: ALL_TRACKS gives 0, MANUAL otherwise keeps 2, and AUTOMATIC
		// otherwise gives -1.
		if (i >= items.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				i = 0;
			} else if (reason == AdvanceReason.MANUAL) {
				i = items.size() - 1;
			} else {
				i = -1;
			}
		}
		currentIndex = i;
	}

	/** Index of the first item that matches, or -1. */
	public int indexOf(AudioItem item) {
		// The scan is linear with isSame, and the first of several matches wins.
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this url, or -1. */
	public int indexOf(String url) {
		// A null url never matches, not even an item whose url is null.
		if (url == null) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Entry i of an array, or "" when the array is missing or shorter. */
	private static String at(String[] array, int i) {
		// A null entry also maps to "", so callers never get null, and build can call trim() on
		// the result.
		return (array != null && i < array.length && array[i] != null) ? array[i] : "";
	}

	/**
	 * Builds a Playlist from four parallel arrays (files, titles, descriptions, types).
	 * <p>
	 * A screen uses {@link #PlaylistExpander(Context)} and {@link #setFiles}: build() then makes
	 * one item per entry on the calling thread, with no network, and the playlist id is
	 * saveFilename. Without setFiles it builds an empty shell with that id, which the screen hands
	 * to its manager. A manager uses {@link #PlaylistExpander(String, String)} and
	 * {@link #setSources}: build() then fetches each podcast feed over HTTP and replaces its entry
	 * with the feed's episodes. It returns null on failure or cancellation.
	 */
	public static class PlaylistExpander {
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		/** "AudioX/playlist_N"; the id of a screen-built playlist. */
		public String saveFilename;
		/** The owning screen's class name. Not an asset folder, so never copied to Playlist.folder. */
		public String defaultFolder;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String folder;
		public String url;
		public String type;
		public String path;

		private final String id;
		private final String category;
		/**
		 * This chooses the build mode. Only true lets PODCAST entries be fetched and replaced.
		 */
		private final boolean fetchFeeds;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		/**
		 * volatile so isPending and isRunning on another thread see build's latest stage.
		 */
		private volatile int stage = PENDING;
		/**
		 * volatile so a cancel from another thread reaches build. It is checked before each entry
		 * and each XML event, so a request blocked on the network only notices it when the call
		 * returns or times out.
		 */
		private volatile boolean cancelled;

		/** Screen side: the arrays come from setFiles, and build() does no network I/O. */
		public PlaylistExpander(Context ctx) {
			id = null;
			category = null;
			fetchFeeds = false;
		}

		/** Manager side: the result keeps this id and category, and podcast feeds are fetched. */
		public PlaylistExpander(String id, String category) {
			this.id = id;
			this.category = category;
			fetchFeeds = true;
		}

		/** Reads the four parallel string arrays from resources. */
		public PlaylistExpander setFiles(Context ctx, int files, int titles, int descriptions, int types) {
			// getStringArray throws Resources.NotFoundException for a bad id, and nothing here
			// catches it.
			Resources res = ctx.getResources();
			return setSources(res.getStringArray(files), res.getStringArray(titles),
				res.getStringArray(descriptions), res.getStringArray(types));
		}

		public PlaylistExpander setSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The arrays are kept by reference and may differ in length. files sets the count, and
			// at() pads the others with "".
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Created, build() not yet called. */
		public boolean isPending() {
			return stage == PENDING;
		}

		/** build() is running. */
		public boolean isRunning() {
			return stage == RUNNING;
		}

		/** The playlist, or null when a feed fails or the expander is cancelled. */
		public Playlist build() {
			// RUNNING is set before any work, so isRunning stays true while feeds download.
			stage = RUNNING;
			try {
				List<AudioItem> items = new ArrayList<AudioItem>();
				// With no files, as on the screen side without setFiles, the result is an empty
				// shell playlist.
				int count = files != null ? files.length : 0;
				for (int i = 0; i < count; i++) {
					// A cancel drops the items gathered so far, and null is returned.
					if (cancelled) {
						return null;
					}
					// Only the file is trimmed; titles and descriptions are used as stored.
					String file = at(files, i).trim();
					AudioItem.ItemType kind = AudioItem.ItemType.parse(at(trackTypes, i), file);
					// For entries [FILE a, PODCAST f], where f has 3 episodes with audio, the
					// manager side gives 4 items. The screen side keeps f as one item and gives 2.
					if (fetchFeeds && kind == AudioItem.ItemType.PODCAST) {
						// One failing feed fails the whole build, even when the other entries
						// succeeded.
						if (!readFeed(file, items)) {
							return null;
						}
					} else {
						items.add(new AudioItem(file, at(titles, i), at(descriptions, i), kind));
					}
				}
				// A manager's id wins over saveFilename.
				Playlist playlist = new Playlist(id != null ? id : saveFilename, items);
				playlist.folder = folder;
				playlist.category = category;
				playlist.url = url;
				playlist.type = type;
				playlist.path = path;
				// A caller may set the public modes to null. The Playlist then keeps its OFF and
				// SEQUENTIAL defaults.
				if (repeatMode != null) {
					playlist.repeatMode = repeatMode;
				}
				if (shuffleMode != null) {
					playlist.shuffleMode = shuffleMode;
				}
				return playlist;
			} finally {
				// finally marks DONE on every exit: success, a null return, or an exception thrown
				// while reading the arrays.
				stage = DONE;
			}
		}

		/**
		 * Fetches an RSS 2.0 feed and adds one FILE item per &lt;item&gt; with an
		 * &lt;enclosure url&gt;, titled by its &lt;title&gt; and described by its
		 * &lt;description&gt;. False on an HTTP, I/O or parse error, or on cancellation.
		 */
		private boolean readFeed(String feedUrl, List<AudioItem> items) {
			HttpURLConnection connection = null;
			try {
				// A malformed feed address throws MalformedURLException, an IOException, so it
				// returns false below.
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				// 15 s to connect and 15 s between reads bound how long a blocked request can
				// ignore a cancel.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Any status but 200 fails the feed, including a redirect the connection did not
				// follow.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					// With a null encoding, the parser takes the charset from the stream or the
					// XML declaration.
					parser.setInput(in, null);
					String title = null;
					String description = null;
					String enclosure = null;
					boolean inItem = false;
					// The parse loop checks cancelled once per parser event before handling it.
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						if (cancelled) {
							return false;
						}
						if (event == XmlPullParser.START_TAG) {
							String name = parser.getName();
							// Each item start resets the three values, so nothing from one episode
							// carries into the next.
							if ("item".equals(name)) {
								inItem = true;
								title = "";
								description = "";
								enclosure = null;
							} else if (inItem && "title".equals(name)) {
								// The title is used only inside an item, so the channel's own
								// title is ignored. nextText throws XmlPullParserException if the
								// element has child tags, which fails the whole feed.
								title = parser.nextText().trim();
							} else if (inItem && "description".equals(name)) {
								description = parser.nextText().trim();
							} else if (inItem && "enclosure".equals(name)) {
								// A missing url attribute gives null, and the episode is then
								// skipped at its end tag. With several enclosures, the last one
								// wins.
								enclosure = parser.getAttributeValue(null, "url");
							}
						} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							inItem = false;
							// An episode without audio is skipped.
							if (enclosure != null && enclosure.trim().length() > 0) {
								// The enclosure url is trimmed, and title and description stay ""
								// when the item had none.
								items.add(new AudioItem(enclosure.trim(), title, description, AudioItem.ItemType.FILE));
							}
						}
					}
				} finally {
					// The stream is closed on every exit, including a cancel return and a parse
					// error.
					in.close();
				}
				// Reaching the document's end counts as success, even when no item had an
				// enclosure.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (connection != null) {
					// This runs on every exit, including the early false for a bad status.
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Saves a playlist to an app-private file, or loads one, with the save time. The file is one
	 * UTF-8 JSON object: "savedAt" (ms), "id", "folder", "category", "url", "type", "path",
	 * "repeatMode", "shuffleMode", "currentIndex" and "items", an array of objects with "url",
	 * "title", "description" and "type" (an AudioItem.ItemType name). A null string is left out.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

		private static final Charset UTF8 = Charset.forName("UTF-8");
		/**
		 * newUpdater needs the field to be volatile and named "state", or it throws when the class
		 * is initialised.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		/** Set to CANCELLED from the main thread; load and save change it only by compare-and-set, so CANCELLED stays. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** The save time, written by save() and read back by load(). */
		public long timestamp;
		/**
		 * Set by the save constructor or by a successful load, and null after a failed load.
		 */
		private Playlist playlist;

		/** For load. */
		public PlaylistLoader() {
		}

		/** For save. */
		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context ctx) {
			// This returns null until a load succeeds, and again after a failed one.
			return playlist;
		}

		/**
		 * Reads the named file. A missing file throws FileNotFoundException; a file that is not a
		 * usable playlist sets FAILED.
		 */
		public void load(Context ctx, String file) throws IOException {
			// Only an IDLE loader becomes LOADING. A CANCELLED or FAILED one keeps its state,
			// because every later compareAndSet here expects LOADING.
			STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING);
			try {
				// The file is read from the app's private files. A missing file throws
				// FileNotFoundException, which is caught below, sets FAILED and is rethrown.
				InputStream in = ctx.openFileInput(file);
				String text;
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// The whole file is buffered before decoding, so a UTF-8 character split
					// across two 8192-byte reads still decodes correctly.
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						bytes.write(buffer, 0, n);
					}
					text = new String(bytes.toByteArray(), UTF8);
				} finally {
					in.close();
				}
				try {
					JSONObject json = new JSONObject(text);
					// savedAt is required. A file without it fails with JSONException and becomes
					// FAILED.
					timestamp = json.getLong("savedAt");
					playlist = fromJson(json);
				} catch (JSONException e) {
					playlist = null;
					STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
					return;
				} catch (IllegalArgumentException e) {
					// This exception comes from valueOf on an unknown RepeatMode, ShuffleMode or
					// ItemType name.
					playlist = null;
					STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
					return;
				}
				// Success goes back to IDLE, so the same loader can load again.
				STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.IDLE);
			} catch (IOException e) {
				STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
				throw e;
			}
		}

		/** Writes the playlist and the current time to the named file. */
		public void save(Context ctx, String file) throws IOException {
			STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.SAVING);
			try {
				// The time is taken before writing, so timestamp changes even when the write then
				// fails.
				timestamp = System.currentTimeMillis();
				byte[] bytes;
				try {
					// Precondition: the loader was built with a Playlist. The no-argument
					// constructor leaves none for toJson to read.
					JSONObject json = toJson(playlist);
					json.put("savedAt", timestamp);
					bytes = json.toString().getBytes(UTF8);
				} catch (JSONException e) {
					// Wrapping the error gives callers one exception type and lets the catch below
					// set FAILED.
					throw new IOException(e);
				}
				// MODE_PRIVATE replaces any existing file with that name.
				OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.IDLE);
			} catch (IOException e) {
				STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.FAILED);
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, which is how null strings are left
			// out of the file.
			json.put("id", p.id);
			json.put("folder", p.folder);
			json.put("category", p.category);
			json.put("url", p.url);
			json.put("type", p.type);
			json.put("path", p.path);
			json.put("repeatMode", p.repeatMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			// The index is saved as is, including -1 or a stale value.
			json.put("currentIndex", p.currentIndex);
			JSONArray array = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject o = new JSONObject();
				o.put("url", item.url);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("type", item.type.name());
				array.put(o);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// title and description read as "" when absent. url and type are required, and an
				// unknown type name throws IllegalArgumentException, which load catches.
				items.add(new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
					AudioItem.ItemType.valueOf(o.getString("type"))));
			}
			Playlist p = new Playlist(string(json, "id"), items);
			p.folder = string(json, "folder");
			p.category = string(json, "category");
			p.url = string(json, "url");
			p.type = string(json, "type");
			p.path = string(json, "path");
			// repeatMode and shuffleMode are required and must match enum names exactly.
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// A missing index loads as -1, no current track.
			p.currentIndex = json.optInt("currentIndex", -1);
			return p;
		}

		/** A string member, or null when it is absent. */
		private static String string(JSONObject json, String key) {
			// isNull is true for an absent key as well as for JSON null, so a string left out at
			// save comes back as null, not "".
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
