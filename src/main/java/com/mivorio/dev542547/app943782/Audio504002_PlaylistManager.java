/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest loaded or expanded playlist in a static field that other code can read or
 * set. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static getters without binding to
 * the service. Outcomes go out as local broadcasts whose actions start with ACTION_PREFIX. A
 * cancel intent is caught in onStartCommand on the main thread, so it can reach the loader or
 * expander while the worker thread is still busy with them.
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio504002_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service: a successful load or expand replaces it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save and kept in a field so the main thread can cancel it in
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and stays set for the life of this instance, so later load and
	 * expand requests in it report cancellation.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist _playlist) { currentPlaylist = _playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio504002_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio504002_PlaylistManager");
	}

    @Override
    public void onCreate() {
	    super.onCreate();
	    // Broadcasts stay inside the app process, so receivers must register with
	    // LocalBroadcastManager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	    // A save in progress is left to finish; only loads, and expansions pending or running, are
	    // cancelled when the service goes away.
	    if ((status != PlaylistStatus.SAVING) &&
		    (loader != null) && (loader.isLoading() || loader.isSaving()))
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    if ((expander != null) && (expander.isPending() || expander.isRunning()))
		    expander.cancel();

	    super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onHandleIntent runs one intent at a time and would see the
			// cancel only after the current job ends; the intent is still queued, and
			// onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns
			// off the age check in loadPlaylist.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A null or empty name fails before any loader is created.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation outranks any result. The expander field can still hold a cancelled
			// expander from an earlier expand in this instance, which also makes the load report
			// as cancelled.
			if (cancelled ||
				(loader != null) && loader.isCancelled() ||
				(expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Notify listeners of the loaded playlist
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast goes out, so receivers can fetch it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
			// cannot change the source mid-expansion.
			final Playlist toExpand = currentPlaylist;
			Playlist newPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String saveFilename = null;
			boolean saveAfterExpanding = false;

			if (toExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// A missing extra leaves 0, and getStringArray rejects 0 with
			// Resources.NotFoundException.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null name passes the empty-string test. With the flag set,
			// savePlaylist(newPlaylist, null) then ends in ERROR_SAVING and an error broadcast.
			saveAfterExpanding = (!"".equals(saveFilename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.id);
				newPlaylist = null;
				return;
			}
			else if (toExpand != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.category);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copied from the source so the expanded playlist keeps the same location
						// and type.
						expander.folder = toExpand.folder;
						expander.url = toExpand.url;
						expander.type = toExpand.type;
						expander.path = toExpand.path;
						// Builds synchronously on the worker thread, so a cancel from
						// onStartCommand can land while it runs.
						newPlaylist = expander.setSources(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after build so a cancel that arrived during the build discards the result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.id);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast, and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					// Notify listeners of the expanded playlist
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, saveFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, toExpand.id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist toSave = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a null or empty name ends in ERROR_SAVING with an error
			// broadcast.
			savePlaylist(toSave, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		// A fresh loader per request, stored in the field so a cancel targets this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStarted = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here, so LOADING remains; a failed one is
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long loadedDate = loader.timestamp;
					// For example, with the one-day default of 86,400,000 ms, a file stamped two
					// days before loadStarted has an age of 172,800,000 ms and is STALE. A
					// timestamp later than loadStarted gives a negative age and is also STALE,
					// unless the limit is 0 or less.
					final long age = loadStarted - loadedDate;
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; a stale one yields null and
						// the NOT_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass and would otherwise be
				// swallowed by that handler.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist toSave, String filename) {
		if ((toSave != null) && (filename != null)  && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error status and broadcast below, which every failed
				// guard and IOException reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus _status) {
		status = _status;
		// Also persisted so the static status getters, called from other components, see it.
		putStatus(KEY_STATUS, _status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev542547.app943782." + TAG,
				Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		// commit writes synchronously; every caller here runs on the worker thread.
		editor.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.mivorio.dev542547.app943782." + TAG,
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		// Because contains was checked first, the default passed to getString is not used.
		if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS)))
			value = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// True while a load or expand request is being worked on; the status stays LOADING after a
		// cancelled load until the next setStatus.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio504002_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the freshness check, so any successfully read file is accepted whatever
		// its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		// Notify listeners that the playlist was saved
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		// Notify listeners of the failure and the current status
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at the call, so callers set the error status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Lets receivers build intent filters for the broadcast actions.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String TAG = "Audio504002.PlaylistManager";
	/**
	 * Ends with a dot, so a broadcast action is this prefix plus, for example,
	 * broadcast.PLAYLIST_LOADED.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev542547.app943782." + TAG + ".";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use a fixed prefix that differs from ACTION_PREFIX, so changing TAG does not
	 * rename them.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev542547.app943782.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev542547.app943782.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev542547.app943782.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev542547.app943782.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev542547.app943782.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev542547.app943782.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev542547.app943782.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev542547.app943782.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the status name in the preferences file named from TAG.
	 */
	public static final String KEY_STATUS = "STATUS";
}
