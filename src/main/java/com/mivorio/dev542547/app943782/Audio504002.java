/*
 * Builds the audio list screen around three asynchronous parties: the playlist manager service,
 * which is reached by startService and answers by local broadcast; AudioService, which is bound on
 * each start; and background loaders for track info. The receiver is registered in onCreate before
 * the first request, and loadPlaylist falls back to expandPlaylist when the manager broadcasts
 * PLAYLIST_NOT_LOADED. Track info uses managed dialogs. Picking the menu item sets pendingItem and
 * shows dialog 3, whose onPrepareDialog starts the matching loader, and the result ends in dialog
 * 2. All track info state goes into the saved instance state, so both dialogs survive recreation.
 */
package com.mivorio.dev542547.app943782;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio player screen. It lists the tracks of one playlist, which always comes from its playlist
 * manager service (loaded from the saved file, or expanded from the resource arrays), plays a
 * tapped track through AudioService, and shows track info from the context menu through
 * PlaylistItemLoadCallback, TrackInfoMetadataCallback, TrackInfoDisplayRunnable and
 * TrackInfoErrorRunnable. It has no music controls.
 */
public class Audio504002 extends MivorioActivity implements
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * The field is static, so one checker serves every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Dialog 2 shows the track info, and dialog 3 is the progress dialog shown while it loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Built with the activity on the main thread, so posted runnables run there once the current
	 * callback has returned.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView trackList;
	/**
	 * Null until the manager's first broadcast; click and menu handlers return early while it is
	 * null.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy; while it is null, taps
	 * on rows play nothing.
	 */
	private AudioService audioService;
	/**
	 * True once bindService succeeded; onStop unbinds only then.
	 */
	private boolean serviceBound;

	// -- track info state, read and written by the four helpers -----------------------------------

	/**
	 * A stream url whose status page was bad. It is not queried again, and it is saved with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The texts of dialog 2's sections; showSection hides any section whose text is null or empty,
	 * and an empty title shows track_has_no_title instead.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Indicates whether the track info dialog is displayed.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical offset of dialog 2's scroll view: reset to 0 for each new result, captured in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The running track info loader; it is cleared when it reports or is cancelled.
	 */
	BackgroundLoader metadataTask;
	/**
	 * Non-null while track info is loading; onPrepareDialog(3) starts the loader from it.
	 */
	AudioItem pendingItem;
	/**
	 * The inflated body of dialog 2; it is null until onCreateDialog(2) has run, which
	 * onPrepareDialog and onSaveInstanceState both check.
	 */
	private View trackInfoView;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio504002_activity_title);

		// The music controls stub stays un-inflated: this screen has no controls.
		trackList = findViewById(R.id.recycler);
		// Row changes do not alter the list's own size, so the list can skip relayouts of itself
		// when the adapter updates.
		trackList.setHasFixedSize(true);
		trackList.setLayoutManager(new LinearLayoutManager(this));

		// The keys read here must match those written in onSaveInstanceState. A restored dialog 2
		// is filled from these fields, and a restored dialog 3 restarts the load from pendingItem.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// The key is absent unless a load was running when the state was saved, so this is
			// usually null.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The offset is only saved while dialog 2 shows, so otherwise the default 0 applies.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// The receiver is registered before any request, so no manager broadcast is missed.
		final IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.Audio504002.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.mivorio.dev542547.app943782.Audio504002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.mivorio.dev542547.app943782.Audio504002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		// The manager adds CATEGORY_DEFAULT to every broadcast, so the filter must list it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);

		// While the manager is already loading or expanding, no second request is sent; the
		// playlist then arrives through the broadcast of the running one.
		if (!Audio504002_PlaylistManager.isLoadingOrExpanding(this)) {
			loadPlaylist();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bound on each start, so onServiceConnected refreshes the list when the screen returns.
		if (!serviceBound) {
			// bindService returns false when it cannot bind, and serviceBound then stays false so
			// that onStop does not unbind.
			serviceBound = bindService(new Intent("com.mivorio.dev542547.app943782.audio.action.START", null,
					this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling keeps the loader's result away from a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// This matches the registration in onCreate, so later manager broadcasts reach no
		// destroyed activity.
		broadcastManager.unregisterReceiver(playlistReceiver);
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match those read in onCreate.
		super.onSaveInstanceState(outState);

		// With no pending item the key is left out, and onCreate then reads null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The field takes the live value too, so the field and the saved state agree.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	// -- playlist ---------------------------------------------------------------------------------

	/**
	 * Asks the manager for the saved playlist. A copy older than a day is not accepted; the
	 * PLAYLIST_NOT_LOADED broadcast then makes the receiver expand a fresh one.
	 */
	private void loadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504002.PlaylistManager.action.LOAD", null,
			this, Audio504002_PlaylistManager.class);
		// The same file name is given to expandPlaylist's save, so a freshly expanded list is
		// found by the next load.
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504002_playlist.json");
		// DAY_IN_MILLIS is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a list saved 25 hours earlier
		// counts as too old.
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		startService(intent);
	}

	/**
	 * Expands the playlist from the resource arrays in the manager, which saves it afterwards to
	 * the file loadPlaylist reads.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504002.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio504002_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.saveFilename = "Audio504002/playlist_1";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		// getClass().getName() gives the full class name,
		// com.mivorio.dev542547.app943782.Audio504002, or the name of a subclass if one runs.
		pe.defaultFolder = getClass().getName();
		// The manager expands its static current playlist, so the shell is set before the
		// service starts.
		Audio504002_PlaylistManager.setCurrentPlaylist(pe.build());
		// Only resource IDs travel in the intent; the service reads the arrays' contents itself.
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504002_track_files);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504002_track_titles);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504002_track_descriptions);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504002_track_types);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504002_playlist.json");
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * Shows the playlist the manager holds, or the service's object when it holds the same
	 * playlist, so that the rows are in the order the service plays. The adapter is created once;
	 * later playlists are swapped into it, which redraws the rows.
	 */
	private void showPlaylist(Playlist newPlaylist) {
		// A null playlist leaves the rows as they are.
		if (newPlaylist == null) return;
		playlist = newPlaylist;
		if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			playlist = audioService.getPlaylist();
		}
		if (trackList.getAdapter() == null) {
			// The activity serves as context, as click listener and as context menu creator.
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504002));
		} else {
			((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Broadcast receiver for broadcasts sent by the playlist manager. The manager sets its current
	 * playlist before it broadcasts LOADED or EXPANDED.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev542547.app943782.Audio504002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
				// With no saved list, the list is rebuilt by expansion.
				expandPlaylist();
			} else {
				// LOADED and EXPANDED both end here; the intent carries no playlist, so it is read
				// from the manager's static field.
				showPlaylist(Audio504002_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	// -- AudioService -----------------------------------------------------------------------------

	/**
	 * Service connection defines interactions with the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects AudioService's binder to be a ServiceBinder whose serviceRef holds
			// the running service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Another screen may have reordered or replaced the service's list meanwhile.
			showPlaylist(playlist);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Nothing is played before the playlist and the service are there.
		if (playlist == null || audioService == null || !playlist.isValidIndex(position)) return;
		// The service keeps a playlist it already holds, so its position and state survive; the
		// rows show that list, so the position names the same track there.
		if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
			audioService.setPlaylist(playlist);
		}
		// The action and the target class both come from the bound instance, so the intent goes to
		// the class that is actually running.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", position);
		startService(intent);
	}

	// -- context menu -----------------------------------------------------------------------------

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// The menu item ID carries the track index and group 6 selects track info, as in the
		// other screens.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		// A missing item still gets a header but no track info entry, so the menu cannot start a
		// load for nothing.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Other groups, and any selection made without a playlist, go to the superclass.
		if (item.getGroupId() != 6 || playlist == null) return super.onContextItemSelected(item);
		AudioItem audioItem = playlist.getItem(item.getItemId());
		if (audioItem != null) {
			// pendingItem must be set before showDialog, because onPrepareDialog starts the
			// load from it.
			pendingItem = audioItem;
			showDialog(DIALOG_GETTING_TRACK_INFO);
		}
		// The selection is consumed even when the item has gone.
		return true;
	}

	// -- track info -------------------------------------------------------------------------------

	/**
	 * Drops the finished request before the helpers refill the fields.
	 */
	static void resetTrackInfo(Audio504002 owner) {
		// With metadataTask cleared, a later cancel of dialog 3 or onDestroy does not cancel a
		// finished loader; with pendingItem cleared, a saved state does not restart the load.
		owner.metadataTask = null;
		owner.pendingItem = null;
	}

	/**
	 * A new result starts at the top.
	 */
	static void refreshTrackInfoView(Audio504002 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Hook before dialog 2 is shown. The helpers call it before or after the fill, so it must not
	 * touch the trackInfo fields; onPrepareDialog does the work.
	 */
	static void prepareTrackInfoDialog(Audio504002 owner) {
	}

	/**
	 * Shows the track information dialog with the item's title and description and any stream
	 * information, and cleans up. Called by PlaylistItemLoadCallback and for a known bad stream.
	 *
	 * @param item the track.
	 * @param info stream information; null or StreamInfo.empty() when there is none.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The reset comes before the post, so a cancel of dialog 3 in the meantime finds no task
		// and does nothing.
		resetTrackInfo(this);
		// Posted, so the dialogs change after a running onPrepareDialog has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed rather than dismissed, so it is created anew.
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// StreamInfo.empty() is compared by reference, so only that exact object counts as
				// no info.
				if (info != null && info != StreamInfo.empty()) {
					// The song title goes under the item title after a blank line.
					String nl = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// With item title "Radio" and song "News", the title becomes "Radio", a
						// blank line and "News", because the separator is "\n" on Android.
						trackInfoTitle = item.title + nl + nl + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// Any non-zero streamStatus counts as online.
					trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					// With no stream info the stream text is "", so showSection hides that
					// section.
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// A stream has no tags.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// A null description is hidden in the same way by showSection.
				trackInfoDescription = item.description;
				refreshTrackInfoView(Audio504002.this);
				// The flag is set before showDialog, because onPrepareDialog(2) fills the view
				// only while it is true.
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can read
			// its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// A managed dialog is created once and reused on later showings, so only
			// onPrepareDialog refreshes its texts.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared on OK and on cancel, so the dialog is not restored as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			// Indeterminate, because no progress value is ever set on it.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a running load is cancelled; its result then never arrives.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						resetTrackInfo(Audio504002.this);
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The fields are applied only while the dialog is meant to be showing.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView title = trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// The offset is applied on every prepare, so a recreated dialog 2 reopens where it
			// was, while a new result opens at 0.
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Posted because a ScrollView cannot scroll before its content is laid out.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
			return;
		}

		// Loading starts here, not where dialog 3 is requested, because a managed dialog is
		// prepared again when it is restored after the activity is recreated.
		if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is read once, so every branch below and its loader work on the item that
			// was pending at this moment.
			final AudioItem item = pendingItem;
			if (item == null) {
				// Nothing to load: the progress dialog goes and a toast reports it, after this
				// prepare has returned.
				handler.post(new TrackInfoErrorRunnable(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose url equals lastBadHtml is not queried again, and the dialog opens
				// at once with empty stream info.
				if (item.url != null && !item.url.equals(lastBadHtml)) {
					ShoutcastInfoLoader task = new ShoutcastInfoLoader(new PlaylistItemLoadCallback(this, item));
					// The loader is stored before it starts, so the progress dialog's cancel and
					// onDestroy can reach it.
					metadataTask = task;
					task.execute(item.url);
				} else {
					showTrackInfo(item, StreamInfo.empty());
				}
			} else if (item.isAsset()) {
				AssetMetadataLoader task = new AssetMetadataLoader(new TrackInfoMetadataCallback(this, item));
				metadataTask = task;
				try {
					// The asset path joins the playlist folder and the url; a null or empty folder
					// uses the url alone.
					String path = item.url;
					String folder = playlist != null ? playlist.folder : null;
					// For folder "music" and url "track.mp3", the asset opened is
					// "music/track.mp3".
					if (folder != null && !"".equals(folder)) path = folder + "/" + path;
					// openFd only works for assets stored uncompressed; a compressed one throws,
					// which lands in the catch below; the loader closes the descriptor.
					task.execute(getAssets().openFd(path));
				} catch (IOException e) {
					e.printStackTrace();
					// The loader never started, so it is dropped before the item's own info is
					// shown.
					resetTrackInfo(this);
					// The dialog then shows the item's own title and description.
					handler.post(new TrackInfoDisplayRunnable(this, item));
				}
			} else {
				// Any item that is neither a stream nor an asset has its tags read from its url by
				// MetadataLoader.
				MetadataLoader task = new MetadataLoader(new TrackInfoMetadataCallback(this, item));
				metadataTask = task;
				task.execute(item.url);
			}
		}
	}

	/**
	 * Shows a section's heading, divider line and text only when the text is non-empty; otherwise
	 * all three are hidden, so no blank headings remain.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// A null or "" text gives GONE for all three views, and any other text gives VISIBLE.
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		View heading = trackInfoView.findViewById(headingId);
		if (heading != null) heading.setVisibility(visibility);
		View line = trackInfoView.findViewById(lineId);
		if (line != null) line.setVisibility(visibility);
		TextView textView = trackInfoView.findViewById(textId);
		if (textView != null) {
			textView.setText(text);
			textView.setVisibility(visibility);
		}
	}
}
