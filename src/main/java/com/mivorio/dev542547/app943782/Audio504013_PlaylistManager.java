/*
 * Runs background playlist jobs on the IntentService worker thread, one queued intent at a time:
 * loading a playlist from a file, expanding the current playlist from string-array resources, and
 * saving it. Each outcome is reported through local broadcasts. Every status change is also
 * written to private SharedPreferences, so other components can poll it with the static read
 * helpers. The static currentPlaylist links the jobs: a successful load or expand sets it, while
 * expand and save read it, so they need an earlier load or a call to setCurrentPlaylist.
 * Cancellation arrives on the main thread through onStartCommand, while the worker is still busy.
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

public class Audio504013_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.";
	/**
	 * Action names use ACTION_PREFIX, which ends in "Audio504013.PlaylistManager.", while extras
	 * below use PROPERTY_PREFIX, which lacks that segment; both sides must use these constants.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String PROPERTY_PREFIX = "com.mivorio.dev542547.app943782.PlaylistManager.";
	private static final String EXTRA_FILENAME = PROPERTY_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = PROPERTY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PROPERTY_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = PROPERTY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PROPERTY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PROPERTY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PROPERTY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = PROPERTY_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PROPERTY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Result broadcasts go only through LocalBroadcastManager, so receivers must register with it
	 * inside this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker; nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrored to preferences by setStatus and copied as a name into NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced for each load or save, and the expander for each expand, so cancel and onDestroy
	 * act on whichever job ran most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio504013_PlaylistManager() {
        super("Audio504013_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, a busy loader is left alone rather than marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because queued intents reach the worker
			// only after the current job returns, which would be too late to interrupt it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Any cancellation flag overrides a loaded playlist, so the result is
					// discarded and an error broadcast is sent instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadedBroadcast);
						}
					} else {
						// Here loadPlaylist left status at STALE, NOT_FOUND or ERROR_LOADING, and
						// the status name lets receivers tell these apart.
						final Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// A missing id defaults to 0, which getStringArray rejects, so callers must
					// supply all four resource ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null filename passes this test and
					// is then turned into ERROR_SAVING by savePlaylist.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					
					// The shared flag is checked only before building; cancellation during the
					// build is detected through the expander below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.category);
							if (expander != null) {
								final String [] filenames = res.getStringArray(filesResId);
								final String [] titles = res.getStringArray(titlesResId);
								final String [] descriptions = res.getStringArray(descriptionsResId);
								final String [] trackTypes = res.getStringArray(trackTypesResId);

								expander.folder = playlist.folder;
								expander.url = playlist.url;
								expander.type = playlist.type;
								expander.path = playlist.path;
								// The built playlist keeps the current playlist's id, category,
								// folder, url, type and path, and takes its tracks from the four
								// resource arrays.
								newPlaylist = expander.setSources(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								final Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist means a later ACTION_SAVE writes
								// the expanded version.
								currentPlaylist = newPlaylist;
								expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(expandedBroadcast);
							}
							if (saveAfterExpanding) savePlaylist(newPlaylist, saveFilename);
						
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is shared at this moment; a null playlist or filename ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale, and the
	 * status set here records which. The age is measured from a time taken before the read.
	 * Example: with maxAgeMS of 86,400,000 and a file timestamp 90,000,000 ms before that time,
	 * ageMS exceeds the limit, so status becomes STALE and null is returned. A timestamp in the
	 * future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long millis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader changes no status and yields null; onHandleIntent then
				// reports the cancellation.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMS = millis - loader.timestamp;
					// A maxAgeMS of zero or less skips the age test, so any successfully read file
					// is accepted.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success, status becomes SAVED and a saved broadcast is sent. On an IOException, status
	 * becomes ERROR_SAVING and an error broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist for writing, and it replaces the field so
			// onDestroy and cancel see the save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}
	
	/**
	 * Memory is updated first, so a broadcast sent right after carries the new status.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		persistStatus("STATUS", s);
	}

	private void persistStatus(String prefKey, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(prefKey, value.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the value as soon as this returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until any status has been stored; a stored string must be a constant name,
	 * or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			val = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return val;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus val = readStatus(contextWrapper);
		return val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus val = readStatus(contextWrapper);
		return val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the staleness check, so loads started with this intent accept any
	 * successfully read file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio504013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status is always included; filename and playlist id are added only when
	 * non-null, so receivers must expect either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the prefix shared by the action and broadcast names, but not by the extras.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
}
