/*
 * Runs playlist jobs in the background: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Jobs run one at a time on the IntentService worker thread, while CANCEL is caught on the main
 * thread. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through readStatus. Results go out as local broadcasts. The static
 * currentPlaylist links the jobs: LOAD and EXPAND set it, and EXPAND and SAVE read it, so one of
 * those must have run first.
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
 * An IntentService that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audio503990_PlaylistManager extends IntentService {

	public Audio503990_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio503990_PlaylistManager");
	}

	// -- ACTIONS ------------------------------------------------------------------------
	private static final String NAME_PREFIX = "com.mivorio.dev542547.app943782.Audio503990.PlaylistManager";
	private static final String ACTION_PREFIX = NAME_PREFIX + ".";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// -- EXTRAS ------------------------------------------------------------------------
	private static final String BASE_EXTRA_PREFIX = ".extra.";
	/**
	 * Extra keys use their own prefix rather than NAME_PREFIX, so they differ in form from the
	 * action and broadcast names.
	 */
	private static final String EXTRA_PREFIX      = "com.mivorio.dev542547.app943782.PlaylistManager" + BASE_EXTRA_PREFIX;

	private static final String EXTRA_STATUS                      = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// -- BROADCASTS ------------------------------------------------------------------------
	private static final String BASE_BROADCAST_PREFIX = ".broadcast.";
	private static final String BROADCAST_PREFIX      = NAME_PREFIX + BASE_BROADCAST_PREFIX;

	public static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR                 = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// -- FIELDS ------------------------------------------------------------------------
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread and read by the worker between steps of a job.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The Playlist that was most recently expanded or loaded, or <b>null</b> if
	 * no Playlist has been expanded or loaded in this execution of the app.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Lets other classes supply the source playlist for EXPAND or SAVE without running a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the currentPlaylist The Playlist that was most recently expanded or loaded, or <b>null</b> if
	 * no Playlist has been expanded or loaded in this execution of the app.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// -- PUBLIC METHODS ------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent runs, because every job ends with a broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is left alone so a save in progress is not flagged as
		// cancelled; a running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the job it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// CANCEL intents are still passed on and queued; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name ends the job with ERROR_LOADING; for null, the error
				// broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any source wins over the load result, including an expander
				// left in the field by an earlier EXPAND job.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING
						// (also for a loader that failed), or still LOADING if it was cancelled.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND works only on an existing playlist; with none, it ends at once with
				// ERROR_EXPANDING.
				Playlist srcPlaylist = currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
			    String playlistId = null;
			    String destFilename = null;
			    boolean saveAfterExpanding = false;
			    if (srcPlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
			    }
			    playlistId = srcPlaylist.id;
				// All four ids must be supplied; the default 0 is not a resource, so
				// getStringArray would throw Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				destFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so with the flag true, savePlaylist is
				// still called and then reports ERROR_SAVING.
				saveAfterExpanding = (!"".equals(destFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else {
					if (srcPlaylist != null) {
			    		String[] files;
			    		String[] titles;
			    		String[] descriptions;
			    		String[] trackTypes;
						final Resources res = getResources();
						if (res != null) {
				    		// The expander takes id and category at construction, and the other
				    		// source fields are copied below, so the new playlist keeps the
				    		// source's identity.
				    		playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.category);
				    		if (playlistExpander != null) {
				    			files = res.getStringArray(filesResId);
					    		titles = res.getStringArray(titlesResId);
					    		descriptions = res.getStringArray(descriptionsResId);
					    		trackTypes = res.getStringArray(trackTypesResId);
					    		playlistExpander.folder = srcPlaylist.folder;
					    		playlistExpander.url = srcPlaylist.url;
					    		playlistExpander.type = srcPlaylist.type;
					    		playlistExpander.path = srcPlaylist.path;
					    		// build() returning null is reported below as ERROR_EXPANDING.
					    		playlist = playlistExpander.setSources(files, titles, descriptions, trackTypes).build();
				    		}
						}
					}
				}
				// A cancelled expander is checked before the null result, so a cancel mid-build
				// reports CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers see that first and
					// then a SAVED or ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, destFilename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	// -- PRIVATE METHODS ------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load replaces the field, so a CANCEL arriving now targets this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
	    	try {
	    		// The time is taken before loading, so time spent reading the file does not add to
	    		// the computed age.
	    		final long currentTimeMillis = System.currentTimeMillis();
	    		// load may throw FileNotFoundException, a subclass of IOException, which is why
	    		// that catch comes first below.
	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
	    			// a current playlist was found
	    			final long ageMillis = currentTimeMillis - playlistLoader.timestamp;
	    			// With timestamp 1000, now 5000 and a max age of 3000, the age is 4000
	    			// and the playlist is STALE. A negative age also counts as stale, and a max
	    			// age of 0 or less turns the check off.
	    			if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
                        // not too old, so report that we found it
	    				playlist = playlistLoader.createPlaylist(this);
				    	// FRESH is set only after createPlaylist returns, and then AudioService is
				    	// told.
				    	setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(playlist);
	    			}
	    		} else if (playlistLoader.isFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		} // else the loading was cancelled so we just leave the state as loading
	    	} catch (FileNotFoundException e) {
	    		playlist = null;
		    	// A missing file is NOT_FOUND, not a loading error, so callers can tell the two
		    	// apart.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		playlist = null;
	    		e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return  playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips straight to the error branch below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means onDestroy sees this save loader; with status SAVING,
			// it won't flag it as cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				// Set only if save returns without throwing.
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every path that did not save ends here, with ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance, and the preference serves readStatus callers in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(NAME_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	// -- STATIC PUBLIC METHODS ------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(NAME_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return  status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too, so this is true for either job.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Unlike isLoading, this counts SAVING but not LOADING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component plus the action, so onHandleIntent matches it to the LOAD branch.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio503990_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// zero disables the age check, so a loaded playlist never counts as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before calling, such as ERROR_LOADING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// Only EXPAND failures pass an id; load and save failures pass the filename instead.
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
