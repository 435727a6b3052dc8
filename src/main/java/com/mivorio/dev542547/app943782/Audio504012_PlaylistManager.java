/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they are queued.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through the static getStatus helpers. The static currentPlaylist
 * links the steps: a load stores its result there, an expand reads it and replaces it with the
 * expanded playlist, and a save writes whatever it holds. Results go out as local broadcasts whose
 * actions start with ACTION_PREFIX plus "broadcast.".
 */
package com.mivorio.dev542547.app943782;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504012_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev542547.app943782.Audio504012";
	private static final String SHARED_PREFS_NAME = PACKAGE+".PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE+".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev542547.app943782.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; a loaded file older than this is reported
	 * STALE unless the intent sets another limit.
	 */
	private static final long DEFAULT_MAX_FRESH_AGE = 86400000;

	/**
	 * Set in onCreate; every broadcast goes through it, so results stay inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * Loader, expander and flags are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile. Each load and each save replaces
	 * playlistLoader, so it refers to the latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	/**
	 * Mirrors the value stored by setStatus; broadcastError reads it for EXTRA_STATUS, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; a successful load or expand sets it before its
	 * broadcast, so receivers calling getCurrentPlaylist see the new playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Receivers append "broadcast.PLAYLIST_LOADED", "broadcast.ERROR" and the like to this prefix
	 * to build their intent filters.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio504012_PlaylistManager() {
		super("Audio504012_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched, so a save in progress is not
		// marked cancelled; otherwise a busy loader gets the CANCELLED state.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander still
				// running or pending.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without an EXTRA_MAX_AGE_MILLISECS extra the one-day limit applies;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxFreshAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FRESH_AGE);

				Playlist loadedPlaylist = null;

				if ((filename != null) && !"".equals(filename)) {

					loadedPlaylist = loadPlaylist(filename, maxFreshAgeMillisecs);

					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so receivers that read
							// getCurrentPlaylist get this playlist.
							currentPlaylist = loadedPlaylist;
							loadIntent.putExtra(EXTRA_FILENAME, filename);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcaster.sendBroadcast(loadIntent);
						}
					} else {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, also when the loader failed without throwing.
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(loadIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// Each extra names a string-array resource; the four arrays are read below and
					// handed together to setSources.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expanding starts ends the request here, without
					// building an expander.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.category);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// The expander keeps the loaded playlist's metadata, and the
								// resource arrays are then set as its sources.
								playlistExpander.folder = loadedPlaylist.folder;
								playlistExpander.url = loadedPlaylist.url;
								playlistExpander.type = loadedPlaylist.type;
								playlistExpander.path = loadedPlaylist.path;
								expandedPlaylist = playlistExpander.setSources(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// The cancel check comes first so a cancelled expander's result is not published.
				// With no loaded playlist, playlistId and expandedPlaylist are both null, so this
				// falls to ERROR_EXPANDING without an id.
				if ((loadedPlaylist != null) && (playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expanded playlist before currentPlaylist is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcaster.sendBroadcast(loadIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVED or
					// ERROR_SAVING and a second broadcast follows.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in currentPlaylist; with none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. The age is measured from a time
	 * taken before loading: with a limit of 86,400,000, now 100,000,000 and a timestamp of
	 * 90,000,000 the age is 10,000,000 and the playlist is FRESH, while a timestamp after now
	 * gives a negative age and STALE. A limit of 0 or less accepts any age. A cancelled loader
	 * that did not fail returns null and leaves the status at LOADING for the caller to check.
	 */
	private Playlist loadPlaylist(String filename, long maxFreshAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now-playlistLoader.timestamp;
					if ((maxFreshAgeMillisecs <= 0) || ((age >= 0) && (age <= maxFreshAgeMillisecs))) {
						loadedPlaylist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader ends in
	 * ERROR_SAVING and an error broadcast carrying the filename when present; otherwise SAVED and
	 * a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = true;

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			success = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field so onStartCommand and onDestroy can reach this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);
				} catch(IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change is written through to preferences, which the static getStatus helpers
	 * read from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the caller
				// sends its broadcast.
				e.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the last value written by
	 * setStatus in any service instance.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 disables the freshness check, so any stored copy of the file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio504012_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so the broadcast says which step failed or was
	 * cancelled; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

}
