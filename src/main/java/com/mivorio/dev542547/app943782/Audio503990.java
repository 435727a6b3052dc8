/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, keeping the
 * on-screen controls, the list and the service's playlist in step. onCreate either builds the
 * playlist from resource arrays or asks the Audio503990_PlaylistManager service to load or expand
 * it, and the result arrives as a local broadcast at PlaylistManagerReceiver. onStart binds the
 * service and registers three local receivers; onStop saves a managed playlist, unbinds and
 * unregisters them, so code using audioService must allow for null. Player broadcasts update the
 * seek bar, title and play and pause buttons. Row context menus set ringtones after permission
 * checks, share text, show track info and send cache requests.
 */
package com.mivorio.dev542547.app943782;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and, through PlaylistAdapter, for row clicks
 * and row context menus; refreshPlaylistView creates the adapter with this activity in both
 * adapter roles.
 */
public class Audio503990 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCreator {

	private static boolean isEnabledByDefault = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Request codes 1 to 3 name both the storage permission request and the sound type to set once
	 * it is granted: ensureStoragePermission and onRequestPermissionsResult map them to the
	 * ringtone, notification and alarm types. Code 50 marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQ_ASK_STORAGE_FOR_RINGTONE = 1;
	private static final int REQ_ASK_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQ_ASK_STORAGE_FOR_ALARM_SOUND = 3;
	private static final int REQ_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Stays -1 until onCreate asks AppUtils for a title resource; both share actions use it for a
	 * fallback text when no track text is available.
	 */
	int fallbackTitleRes = -1;

	/**
	 * Together these hold one ringtone request while the write-settings screen or a permission
	 * prompt is open: the request code and the playlist row index taken from the context menu. -1
	 * means nothing is pending, and each grant, refusal or cancel resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionPendingValue = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Reused so that a new toast replaces the previous one.
	private Toast toast  = null;
	/**
	 * Replaced by applyToolbarColors once a theme or swatch color is known. updateShuffleIcon and
	 * updateRepeatIcon tint a mode that is on with activeColor and a mode that is off with
	 * inactiveColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Background of the player controls, set only when onToolbarSwatchReady receives a color other
	 * than -1.
	 */
	private int swatchColor;
	/**
	 * The last text given to setTitleText, kept even when no title view exists. It survives
	 * rotation through the bundle, and refreshPlayerUi and AudioServiceReceiver compare it with
	 * the no_track string to decide whether a title may be replaced or blanked.
	 */
	private String statusText;

	/**
	 * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so an
	 * onStart in between does not bind a second time; onStop unbinds whenever it is set.
	 */
	private boolean bindingStarted = false;
	/**
	 * Each of the first four flags gates one context menu entry and is checked both when the menu
	 * is built and again when its item is chosen. shareOptionEnabled decides instead whether the
	 * toolbar share action is kept.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * What the next blink tick shows: the blink runnable applies this value and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created along with the activity on the main thread, so runnables that showTrackInfo and
	 * onPrepareDialog post to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private int lastRotation = -1;
	/**
	 * A track index taken from the AutoPlayTrack extra, or -1 for none.
	 */
	private int pendingAutoPlayIndex = -1;

	/**
	 * When set, track 0 is played once both the playlist and the service are available;
	 * refreshPlaylistView and onServiceConnected clear it after acting.
	 */
	private boolean playFirstPending;
	private boolean retainingForConfig;
	/**
	 * True when progress should show on the refresh item but the options menu did not exist yet;
	 * onCreateOptionsMenu replays it. It is saved in the bundle, so a rotation during expansion
	 * keeps the progress showing.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays call for expansion, meaning the playlist is loaded, expanded and
	 * saved through Audio503990_PlaylistManager instead of being built in onCreate. onRestart and
	 * onStop act on the playlist only when it is set.
	 */
	private boolean playlistExpandable;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * seekBar and titleView are set to null in onStop, so the next refreshPlayerUi or setTitleText
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView, currentTimeView, titleView;
	private ImageButton playButton, pauseButton;
	private AudioTaskHandle trackInfoLoader;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;

	/**
	 * Runs on each BlinkTimer tick while playback is paused, alternating the current time between
	 * shown and hidden. It does nothing until currentTimeView has been looked up, and stopBlink
	 * ends the cycle with the time left visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio503990_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order here matters: views and listeners come first, then saved state is restored,
		// then the playlist is built or requested, because refreshPlaylistView needs the recycler
		// and its layout manager already in place.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingTrackInfoLocal;
		setToolbarTitle(R.string.Audio503990_activity_title);

		// Inflating with NO_ID as the inflated id leaves the inflated layout with the id it has in
		// its own file, so lookups by the ids inside music_controls keep working.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons switches their visibility
		// often; it repeats this lookup if they are still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);
		// setHasFixedSize(true) tells RecyclerView that changes to the adapter's contents do not
		// change the recycler's own size.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppUtils.getTitleRes(this);
		}

		// On recreation, a saved pending track item means the track info progress dialog was still
		// loading, so it counts as showing track info when the playlist age limit is chosen below.
		if (savedInstanceState != null) {
			showingTrackInfoLocal = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoLocal;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) showingTrackInfoLocal = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text goes back on the title at once, so the title survives
			// rotation before the service reconnects.
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfoLocal = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. The index is played once both the playlist and the
			// service are ready, then reset. A recreated screen keeps the track already started.
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playFirstPending = false;

		// While the manager is still loading from an earlier start, no second request is sent.
		// Only a fresh start works out expandability here, because a restored bundle already
		// carries needRefreshAction and playlistExpandable; if the manager is expanding, the
		// refresh progress is shown.
		if (Audio503990_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio503990_track_types,
					R.array.Audio503990_track_files
				);
				playlistExpandable = needRefreshAction;
			}
			if (Audio503990_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio503990_track_types,
				R.array.Audio503990_track_files
			);

			if (playlistExpandable) {
				// needRefreshAction keeps the refresh item in the menu. The age limit passed below
				// is DAY_IN_MILLIS, 86,400,000 ms, or 0 while track info is on screen.
				needRefreshAction = true;
				// A day old playlist is acceptable unless track info is being shown.
				requestPlaylistLoad(!showingTrackInfo && !showingTrackInfoLocal ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that needs no expansion is built here from the files, titles,
				// descriptions and types arrays with the stored shuffle and repeat modes and shown
				// at once. refreshPlaylistView then stops before any auto-play because the service
				// is not bound until onStart; onServiceConnected handles a pending index.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.saveFilename = "Audio503990/playlist_0";
				Playlist.PlaylistExpander filesBuilder = builder.setFiles(this,
					R.array.Audio503990_track_files,
					R.array.Audio503990_track_titles,
					R.array.Audio503990_track_descriptions,
					R.array.Audio503990_track_types
				);
				filesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				filesBuilder.shuffleMode = getShuffleMode();
				filesBuilder.repeatMode = getRepeatMode();
				filesBuilder.defaultFolder = getClass().getName();
				playlist = filesBuilder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the active color from the toolbar theme.
		applyToolbarColors(-1);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Sets the colors of the player controls.
	private void applyToolbarColors(int seekBarColor) {
		// -1 means no swatch color was supplied, so the active color comes from the toolbar_theme
		// attribute; a theme id of 0 leaves the current activeColor unchanged.
		if (seekBarColor == -1) {
			int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (res != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, res));
			}
		} else {
			activeColor = seekBarColor;
		}
		// The inactive color starts equal to the active one and is replaced only when the toolbar
		// theme resolves.
		inactiveColor = activeColor;
		int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (res != 0) {
			// Only applies to the inactive shuffle and repeat icons.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, res), activeColor);
		}

		ImageView v = findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		v = findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateModeIcons recolors them once the
		// modes are known.
		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}

	@Override
	protected void onToolbarSwatchReady(int bkgndColor, int seekBarColor) {
		if (bkgndColor != -1) {
			swatchColor = bkgndColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(seekBarColor);
	}

	/**
	 * Binding uses BIND_AUTO_CREATE, which creates the service if it is not running. The
	 * connection arrives later on audioConnection, so the refreshPlayerUi call at the end usually
	 * finds no service yet and shows the no-track state until onServiceConnected refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("com.mivorio.dev542547.app943782.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app process reach them. The null checks keep a repeated onStart from registering twice,
		// and onStop unregisters and clears each one.
		if (audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev542547.app943782.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev542547.app943782.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev542547.app943782.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev542547.app943782.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev542547.app943782.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio503990_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainingForConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			if (!Audio503990_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}

		// cancel(true) lets the sync task's loop stop at its next isCancelled check, and AsyncTask
		// then calls onCancelled instead of onPostExecute, so no redraw follows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so that the next onStart binds again. A binding still waiting to
		// connect, or one whose service disconnected, is released too.
		if (bindingStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped and hideRefreshAction collapses the progress and clears
		// startProgressWhenReady.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels any track info loader still running, then drops the pending item and the service
		// reference before the base class tears down.
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// The keys written here are the ones onCreate reads back. The dialog's scroll offset is
		// read from its live view only while the dialog shows and its scroll view exists;
		// otherwise no offset is written.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks Audio503990_PlaylistManager to expand the playlist and shows the refresh progress; a
	 * later PLAYLIST_EXPANDED or ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		// Expansion runs in a service so that it continues if the user leaves the activity.
		Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio503990_PlaylistManager.class);
		// Before the request, the manager's current playlist is replaced by one carrying only the
		// save file name, source, modes and folder, with no files set. The service receives the
		// resource ids of the four track arrays, the JSON file name and a request to save after
		// expanding.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.saveFilename = "Audio503990/playlist_0";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.defaultFolder = getClass().getName();
		Audio503990_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503990_track_files);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503990_track_titles);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503990_track_descriptions);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503990_track_types);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio503990_playlist.json");
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Attaches the playlist to the recycler, creating the adapter the first time and swapping its
	 * playlist after that, then scrolls back to the saved row. The pending auto-play part needs
	 * both a playlist and a bound service and otherwise returns early.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter
			(
				new PlaylistAdapter
				(
					this,
					this, // OnItemClickListener
					this, // ContextMenuCreator
					playlist,
					R.layout.audio_list_row_audio503990
				)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null) return;
		if (audioService == null) return;
		// Auto-play starts only if the service is stopped, or paused on a different playlist, so a
		// track already playing or paused on this list is not restarted. The request is cleared
		// either way and fires at most once. Example: AutoPlayTrack 3 while the service plays
		// another list: neither condition holds, nothing plays, and the index becomes -1.
		if (pendingAutoPlayIndex >= 0) {
			boolean playingPlaylist = playlist.isSamePlaylist(
				audioService.getPlaylist()
			);

			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
				playTrack(pendingAutoPlayIndex);
			}
			pendingAutoPlayIndex = -1;
			playFirstPending = false;
		} else if (playFirstPending) {
			boolean playingPlaylist = playlist.isSamePlaylist(
				audioService.getPlaylist()
			);

			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
				playTrack(0);
			}
			playFirstPending = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in the shown playlist, then asks the adapter for the item at that
	 * index and sends nothing if it returns null.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem currentItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			currentItem = adapter.getItem(
				trackIndex
			);
		}
		if (currentItem == null) return;

		// The service is handed this playlist from position 0 with caching off. A play intent
		// carrying TRACK_INDEX is started, so the service keeps running on its own alongside the
		// binding.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setCacheEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so the next setTitleText looks the title view up again.
			titleView = null;

			// If the binding was lost, the play intent is reused to bind again and the UI refresh
			// waits for onServiceConnected.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * A named preferences file holding the repeat and shuffle modes, separate from the
	 * per-activity preferences that saveListState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev542547.app943782.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the shown playlist, updates the icon, stores the mode
	 * name under REPEAT_MODE with a synchronous commit, and shows the toast text when it is
	 * non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * On SHUFFLE the shown playlist is reshuffled; SEQUENTIAL only changes its mode field and
	 * leaves the current order in place.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			// With no shown playlist the order test counts as different, so a SHUFFLE request
			// reshuffles the playing list.
			playingPlaylist.shuffleMode = mode;
			// The playing list is only reshuffled when it differs from the one shown.
			if (
				(mode == Playlist.ShuffleMode.SHUFFLE)
				&& ((playlist != null) ? !playingPlaylist.hasSameOrder(playlist) : true)
			) {
				playingPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		// The shown rows follow the new order.
		if (playlistView != null && playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Falls back from the stored preference to the shown playlist, the service, then OFF, with
	 * each break in the do-while(false) block acting as an early exit. Because loadRepeatMode
	 * supplies OFF when nothing is stored, the later fallbacks apply only if getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;

		do {
			mode = loadRepeatMode();
			if (mode != null) break;
			if (playlist != null) {
				mode = playlist.repeatMode;
				break;
			}
			if (audioService != null) {
				mode = audioService.getRepeatMode();
				break;
			}
			mode = Playlist.RepeatMode.OFF;

		} while (false);

		return mode;
	}

	/**
	 * Same fallback order for shuffle, ending at SEQUENTIAL, so a stored or default preference
	 * value normally decides the result.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;

		do {
			mode = loadShuffleMode();
			if (mode != null) break;
			if (playlist != null) {
				mode = playlist.shuffleMode;
				break;
			}
			if (audioService != null) {
				mode = audioService.getShuffleMode();
				break;
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;

		} while (false);

		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = Playlist.RepeatMode.OFF.name();
			s = prefs.getString("REPEAT_MODE", s);
			mode = Playlist.RepeatMode.valueOf(s);
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE the same way; a stored text that is not a ShuffleMode name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = Playlist.ShuffleMode.SEQUENTIAL.name();
			s = prefs.getString("PLAYLIST_MODE", s);
			mode = Playlist.ShuffleMode.valueOf(s);
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row. RecyclerView reports -1 when no row is fully visible,
	 * for example with an empty list, and that is stored as 0. Nothing is written when the layout
	 * manager is missing.
	 */
	private void saveListState() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh item is kept in a field only while needRefreshAction holds, because
	 * showRefreshAction and hideRefreshAction act through it; progress requested before the menu
	 * existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is only shown when the playlist can be expanded.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes; a repeat mode without its own case
	 * falls into the OFF entry through the default branch.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

				item = subMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on
				);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {

				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true. The shuffle entries change the mode but leave consumed
	 * false, so the base class also sees them, and the repeat entries act only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;

		switch (item.getItemId()) {

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;

		case R.id.share:
			{
				// With a track loaded in the service, the text is listening_to wrapped around the
				// now-playing text unless that text equals no_track, followed by the item's URL
				// when the item is shareable. Otherwise the shown playlist's current item is used,
				// and an empty result falls back to the app title. Example: now-playing "Song A"
				// with a shareable item gives the listening_to text, a space, then the URL.
				String shareText = "";

				if ((audioService != null) && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0)) {
						String noTrackMsgString = getString(R.string.no_track);
						if (!text.equals(noTrackMsgString)) {
							shareText = getString(R.string.listening_to, text);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.url;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackTitleRes));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
			}
			break;

		case R.id.refresh:
			// The list position is saved first, because the expanded playlist replaces the
			// adapter's data and refreshPlaylistView scrolls back to the stored row.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		}

		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and the shown playlist exist and the shown one
	 * isSamePlaylist with the service's; most player UI updates depend on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;

		do {
			if (audioService == null) break;
			if (playlist == null) break;
			playingPlaylist = playlist.isSamePlaylist(
				audioService.getPlaylist()
			);

		} while (false);

		return playingPlaylist;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	// Define a ServiceConnection to manage the connection to the service.
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Called when the connection with the service is established.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef, so the binder must be a
			// ServiceBinder. The UI is refreshed first, and the time starts blinking if the
			// service is paused on this playlist.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			isLoggingEnabled();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// When the service holds a non-empty playlist that isSamePlaylist with the shown one,
			// the activity adopts the service's object so both share one index and state. A
			// missing or empty service playlist receives the shown one instead; a different
			// non-empty list is left alone here, though a pending auto-play then hands over the
			// shown list through playTrack.
			if (playlist != null && audioService != null) {
				Playlist temp = audioService.getPlaylist();
				if ((temp != null) && (temp.size() != 0)) {
					if (playlist.isSamePlaylist(temp)) {
						playlist = temp;
						audioService.startPosition = 0;
						audioService.setCacheEnabled(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(temp);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setCacheEnabled(isCacheEnabled());
				}
				isCacheEnabled();

				if (pendingAutoPlayIndex >= 0) {
					playTrack(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateModeIcons();
		}

		// Called when the connection with the service disconnects unexpectedly.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared: audioService keeps its last reference and bindingStarted
			// stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	/**
	 * Tracks the optional AudioCacheService; the cache actions in onContextItemSelected fall back
	 * to start-service intents while it is not connected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection with the service is established.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio503990_cache.dat");
			isCacheEnabled();
		}

		// Called when the connection with the service disconnects unexpectedly.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			trackInfoLoader = null;
			isCacheEnabled();
		}
	};

	/**
	 * Polls the service position once per second and reposts itself while the service plays. It
	 * stops once playback stops or seekBar is null, which onStop arranges, and a position of -1
	 * shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			int progress;
			if (audioService != null) {
				if (seekBar != null) {
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(formatTime(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	// For storing track info dialog data under rotation.
	volatile String lastBadHtml;
	/**
	 * The running track info loader; cancelled by the progress dialog's cancel and by onDestroy,
	 * and cleared by showTrackInfo.
	 */
	BackgroundLoader metadataLoader;

	/**
	 * The item whose info is being fetched, kept in the bundle so the progress dialog can restart
	 * the fetch after rotation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * True while dialog 2 is open; its OK button and its cancel clear it, and onCreate uses it to
	 * pick the playlist age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog: reset to 0 for freshly loaded info and restored from the
	 * bundle after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev542547.app943782.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt getCurrentPlaylist with the modes
	 * from the preferences, NOT_LOADED falls back to expansion, SAVED is ignored and ERROR may
	 * hide the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// listMatch is worked out before the shown playlist is replaced: true when the
				// service has no playlist or one that isSamePlaylist with the old shown list,
				// false when no service is bound.
				boolean listMatch;
				if (audioService != null) {
					Playlist tempList = audioService.getPlaylist();
					if (tempList != null) {
						listMatch = tempList.isSamePlaylist(playlist);
					} else {
						listMatch = true;
					}
				} else {
					listMatch = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist temp = Audio503990_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// After the sync, refreshPlaylistView can start a pending auto-play now that a
					// playlist exists; the loaded list is then saved.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();

					// listMatch can only be true when audioService is non-null, so these calls
					// have a service to act on.
					if (listMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					isAutoRefreshEnabled();
					refreshPlayerUi();
					isLoggingEnabled();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// NOT_LOADED starts an expansion instead.
				expandPlaylist();

			} else if ("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption as for LOADED, but no save is requested here because the expand
				// request already carried SAVE_AFTER_EXPANDING.
				boolean listMatch;
				if (audioService != null) {
					Playlist tempList = audioService.getPlaylist();
					if (tempList != null) {
						listMatch = tempList.isSamePlaylist(playlist);
					} else {
						listMatch = true;
					}
				} else {
					listMatch = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist temp = Audio503990_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (listMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheEnabled();
				}

				// Remove progress indicator.
				hideRefreshAction();

			} else if ("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.

			} else if ("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra names a PlaylistStatus: a missing extra ends handling, a name
				// outside the enum makes valueOf throw, and only ERROR_EXPANDING changes the UI by
				// hiding the refresh progress.
				String status = intent.getStringExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.STATUS");
				if (status == null) return;

				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_SAVING:
					break;
				case ERROR_LOADING:
					break;
				case ERROR_EXPANDING:
					hideRefreshAction();
					break;
				default:
					break;
				}
			}
		}
	}

	// Retrying is pointless when the URI has not changed since the last failure.
	private boolean isNewMetadata(String uriString) {
		return (
			(uriString != null) &&
			!uriString.equals(lastBadHtml)
		);
	}

	/**
	 * Builds the two managed dialogs: 2 shows track info and 3 shows progress while the info
	 * loads; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
		{
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a later rotation
			// does not reopen the dialog.
			trackInfoView = LayoutInflater.from(this).
				inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				).
			create();
		}
		break;

		case 3:
		{
			// Cancelling stops the loader, and removeDialog discards the dialog, so the next
			// showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataLoader != null) {
							metadataLoader.cancel(true);
							metadataLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				}
			);
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String text;

		if (id == 2) {
			do {
				if (!showingTrackInfo) break;
				if (trackInfoView == null) break;

				// Each section of dialog 2 follows one rule: null or empty text hides its heading,
				// divider line and text, otherwise all three show. Only the title falls back to
				// the track_has_no_title string.
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					text = trackInfoTitle;
					if ((text != null && text.length() > 0)) {
						textView.setText(text);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View headerLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				text = trackInfoArtist;
				if ((text != null) && (text.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				headerLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				text = trackInfoAlbum;
				if (text != null && text.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				headerLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				text = trackInfoYear;
				if ((text != null) && (text.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				text = trackInfoShoutcast;
				if ((text != null) && (text.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				headerLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				text = trackInfoDescription;
				if ((text != null) && (text.length() > 0)) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the dialog has laid out the description.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			} while (false);

			return;
		}

		if (id == 3) {
			// Dialog 3 starts the fetch for pendingTrackItem. Live streams use ShoutcastInfoLoader
			// unless their URL equals lastBadHtml, in which case info shows at once with empty
			// stream data. Other items go through AssetMetadataLoader for assets or MetadataLoader
			// otherwise, and their callback shows the item with empty stream data.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewMetadata(trackItem.url)) {
						pendingTrackItem = trackItem;
						ShoutcastInfoLoader loader = new ShoutcastInfoLoader(
							new ShoutcastInfoLoader.LoadListener() {
								@Override
								public void onLoaded(StreamInfo streamInfo) {
									showTrackInfo(trackItem, streamInfo);
								}
							});
						metadataLoader = loader;
						loader.execute(new String[]{trackItem.url});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				};
				if (trackItem.isAsset()) {
					AssetMetadataLoader assetLoader = new AssetMetadataLoader(listener);
					metadataLoader = assetLoader;
					try {
						String uri = trackItem.url;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the URI. For example,
						// folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
						// folder, or no playlist yet after a rotation, uses the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataLoader = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(trackItem, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				MetadataLoader loader = new MetadataLoader(listener);
				metadataLoader = loader;
				loader.execute(new String[]{trackItem.url});
				return;
			}
			// With no pending item there is nothing to fetch, so the dialog is removed in a posted
			// runnable that runs after this preparation returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the main thread closes dialog 3, fills the fields,
	 * resets the scroll to 0 and opens dialog 2. Posting to the handler lets loader callbacks call
	 * it without being on the UI thread.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
		metadataLoader = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(trackItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadata(trackItem.url);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
		// With real stream data, the title becomes the item title, a blank line, then the song
		// title when there is one. Example: item "Radio", song "Tune" gives "Radio", an empty
		// line, "Tune". The stream section lists online or offline status (streamStatus non-zero
		// means online), current and unique listeners, peak, maximum and bitrate, one per line.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String NL = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title +
						NL + NL +
						streamInfo.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			StringBuilder builder = new StringBuilder();
			builder.append(getString(streamInfo.streamStatus != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline)
			);
			builder.append(NL).append(getString(R.string.metadata_current_listeners,
				Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
			builder.append(NL).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
			builder.append(NL).append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
			builder.append(NL).append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
			trackInfoShoutcast = builder.toString();
		} else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked on every call, so those sections of dialog 2 stay
		// hidden; the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is pending,
		// it moves on to the storage permission step with the same code and row index; otherwise
		// the pending request is dropped.
		if (requestCode == REQ_ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionPendingValue != -1)) {
					ensureStoragePermission(permissionRequestCode, permissionPendingValue);
				}
			} else {
				permissionRequestCode = -1;
				permissionPendingValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports none,
	 * and then the ringtone entry is not offered and setRingtone refuses the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types that
	 * this class passes in.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()
		);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream and, for the ringtone type, that telephony exists; any
	 * failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev542547.app943782.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev542547.app943782.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending request, then asks through a rationale dialog. OK opens the system
	 * write-settings screen for this package with request code 50, and the result arrives in
	 * onActivityResult; Cancel or dismissal drops the request.
	 */
	private void ensureWriteSettings(final int requestCode, int pendingValue) {
		permissionRequestCode = requestCode;
		permissionPendingValue = pendingValue;

		showRationaleDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int flag) {
					switch (flag) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev542547.app943782"));
							startActivityForResult(intent, REQ_ACTION_MANAGE_WRITE_SETTINGS);
							break;
						default:
							permissionRequestCode = -1;
							permissionPendingValue = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionPendingValue = -1;
				}
			}
		);
	}

	/**
	 * When storage permission is already granted, the pending action runs at once by request code
	 * and the pending state is cleared. Otherwise the system prompt is shown, after a rationale
	 * dialog when Android suggests one, and onRequestPermissionsResult finishes the request with
	 * the stored row index.
	 */
	private void ensureStoragePermission(final int requestCode, int pendingValue) {
		permissionRequestCode = requestCode;
		permissionPendingValue = pendingValue;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int flag) {
							switch (flag) {
								case DialogInterface.BUTTON_POSITIVE:
									// The click reads permissionRequestCode at click time; this
									// method set it above, and a cancel in between would have
									// reset it to -1.
									ActivityCompat.requestPermissions(
											Audio503990.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode
									);
									break;
								default:
									permissionRequestCode = -1;
									permissionPendingValue = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionPendingValue = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQ_ASK_STORAGE_FOR_RINGTONE:
					setRingtone(pendingValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_ASK_STORAGE_FOR_NOTIFICATION_SOUND:
					setRingtone(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_ASK_STORAGE_FOR_ALARM_SOUND:
					setRingtone(pendingValue, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionPendingValue = -1;
		}
	}

	/**
	 * An empty grantResults array, as from an interrupted request, counts as refused. The pending
	 * state is cleared for every request code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQ_ASK_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionPendingValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_ASK_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionPendingValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_ASK_STORAGE_FOR_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionPendingValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionPendingValue = -1;
	}

	/**
	 * One listener serves both OK and Cancel, so callers tell them apart by the button flag;
	 * dismissing the dialog goes to the cancel listener instead.
	 */
	private void showRationaleDialog(
		String msg,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.
			setMessage(msg).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().
		show();
	}

	/**
	 * Before API 23 (Build.VERSION_CODES.M) there is no separate write-settings permission, so
	 * this returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * The item id carries the playlist row index and the group id the action, matching
	 * onCreateContextMenu; an id of -1 goes to the base class. Groups handled here return true
	 * even when their action does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1: // Ringtone
				// Ringtone, notification and alarm need write-settings access first, then storage
				// permission; both steps keep the row index as the pending value.
				if (!ringtoneMenuEnabled) break;
				if (canWriteSettings()) {
					ensureStoragePermission(REQ_ASK_STORAGE_FOR_RINGTONE, index);
				} else {
					ensureWriteSettings(REQ_ASK_STORAGE_FOR_RINGTONE, index);
				}
				break;
			case 2: // Notification sound
				if (!notificationMenuEnabled) break;
				if (canWriteSettings()) {
					ensureStoragePermission(REQ_ASK_STORAGE_FOR_NOTIFICATION_SOUND, index);
				} else {
					ensureWriteSettings(REQ_ASK_STORAGE_FOR_NOTIFICATION_SOUND, index);
				}
				break;
			case 3: // Alarm sound
				if (!alarmMenuEnabled) break;
				if (canWriteSettings()) {
					ensureStoragePermission(REQ_ASK_STORAGE_FOR_ALARM_SOUND, index);
				} else {
					ensureWriteSettings(REQ_ASK_STORAGE_FOR_ALARM_SOUND, index);
				}
				break;
			case 4: // Share
				if (!shareMenuEnabled) break;
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String shareText = buildNowPlayingText(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackTitleRes));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;

			case 6: // Show track info
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// Setting the pending item before showDialog(3) matters, because
						// onPrepareDialog for dialog 3 starts the fetch from it.
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
			}
			break;

			case 11: // Cache and play
			{
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(index);
					// Cache and play applies only to cacheable items that are not live streams.
					// The play intent carries the track index, player type 0, the playlist id, the
					// manager prefix and the title when there is one, plus a PendingIntent that
					// reloads the playlist JSON through the manager.
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						final int playRequestCode = IdGenerator.nextId();
						Playlist currentPlaylist = this.playlist;
						String title = currentItem.title;

						Intent playIntent = new Intent("com.mivorio.dev542547.app943782.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_MANAGER_PREFIX",
								Audio503990_PlaylistManager.getActionPrefix()
						);
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev542547.app943782.extra.TITLE", title);
						}

						Intent loadIntent = Audio503990_PlaylistManager.createLoadIntent(
								this, "Audio503990_playlist.json"
						);
						// Request codes from IdGenerator keep each PendingIntent separate, since
						// PendingIntent.getService hands back an existing PendingIntent when the
						// request code and intent match.
						playIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(
								this, playRequestCode, playIntent, 0
						);
						if (playPendingIntent != null) {
							// With the cache service bound, the download is asked for directly
							// with auto-play; otherwise a DOWNLOAD intent with the same URI and
							// auto-play data starts the service.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(
										currentItem.url,
										false, // replaceCurrent
										true,  // autoPlay
										playPendingIntent
								);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class
								);
								cacheIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", currentItem.url);
								cacheIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			}

			case 12: // Download
			{
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(currentItem.url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", currentItem.url);
							cacheIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			case 13: // Cancel download
			{
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.url);
					}
				}
				break;
			}

			case 14: // Play
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 15: // Play
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 16: // Pause
			{
				// Pause and stop act only when this row is the service's current track on the same
				// playlist; any other row is ignored.
				if (
					(audioService != null) &&
					(playlist != null) &&
					(
						playlist.isSamePlaylist(
							audioService.getPlaylist()
						) &&
						playlist.isCurrentIndex(index)
					)
				) {
					audioService.startPosition = 0;
					audioService.setCacheEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: // Stop
			{
				if (
					(audioService != null) &&
					(playlist != null) &&
					(
						playlist.isSamePlaylist(
							audioService.getPlaylist()
						) &&
						playlist.isCurrentIndex(index)
					)
				) {
					audioService.startPosition = 0;
					audioService.setCacheEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 18: // Reset
			{
				// For the current track the service seeks to 0 and the cached progress is reset;
				// any other row only gets its cached progress reset, which needs a bound cache
				// service. The rows are redrawn only when something changed.
				boolean refreshList = false;
				if ((audioService != null) && (playlist != null)) {
					if (
						playlist.isSamePlaylist(
							audioService.getPlaylist()
						) &&
						playlist.isCurrentIndex(index)
					) {
						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(index),
								0
							);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
							playlist.getUri(index),
							0
						);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: // Delete cache
			{
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(currentItem.url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", currentItem.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds share text from an item. Artist, album and year that are present are joined with
	 * commas in brackets after the title; example: title "Song", artist "A", year "1999", no album
	 * gives "Song (A, 1999)". A shareable item adds a space and its URL, an item without title
	 * uses its URL alone, and a null item gives empty text; the result is always wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play sends the shown playlist's current index, or 0 with no playlist, after handing the
		// shown playlist to the service from position 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist. Otherwise only
			// the shown playlist's current index moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
			// with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void showRefreshAction() {
		// Progress shows by expanding the refresh item's action view, and hideRefreshAction
		// collapses it again.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not ready yet; show the progress once it is created.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Broadcasts from the audio service are ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev542547.app943782.broadcast.STATE_CHANGED".equals(action)) {

				// PlaybackState.valueOf throws if the STATE extra is missing or names no state.
				String eventState = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(eventState)) {
				// Preparing shows the now-playing text and the pause button and resets the time;
				// Stopped resets the seek bar, shows play and blanks the title unless it reads
				// no_track; Playing refreshes the whole player UI; Paused shows play and starts
				// the blink. The rows are redrawn after every state change.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlink();

					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
					}
					break;

				case Playing:
					isAutoRefreshEnabled();
					refreshPlayerUi();
					updatePlayButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayButtons(false);
					startBlink();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev542547.app943782.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as position 0.
					int newPosition = intent.getIntExtra("com.mivorio.dev542547.app943782.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(formatTime(newPosition));
					return;
				}
				isLoggingEnabled();

			} else if ("com.mivorio.dev542547.app943782.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				// An empty or missing text shows no_track. While the service is stopped, a title
				// that does not read no_track is blanked instead of showing the new text. Example:
				// stopped with status "Song" and new text "Song B" gives an empty title.
				String text = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev542547.app943782.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev542547.app943782.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for the shown playlist with files on disk and with the player's
	 * current track, off the main thread, and returns whether any entry changed; onPostExecute
	 * then redraws the rows unless cancelled. The activity field must be set before execute, and
	 * the loops check isCancelled on each row.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio503990 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean hasStateChanged = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int arrayLength = activity.playlist.size();
					for (int i = 0; (i < arrayLength) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String requestFile = item.url;
						boolean isCurrentItem = item.matches(currentItem);
						// A row marked downloaded whose file is gone loses the mark. A row in
						// state DOWNLOADED without the mark gains it if the file exists, or drops
						// back to NONE.
						if (activity.audioCacheService.hasEntry(requestFile)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(requestFile);
							if (cacheItem.downloaded) {
								if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(requestFile, false);
									hasStateChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(requestFile, true);
								} else {
									activity.audioCacheService.setStatus(requestFile, CacheItem.CacheState.NONE);
								}
								hasStateChanged = true;
							}

							// With auto download on, a QUEUED cacheable non-stream row is
							// enqueued. A row shown as PLAYING or STREAMING that is not the
							// service's current track on this playlist becomes STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.url);
								}
							} else if (
								(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playingThisPlaylist || !isCurrentItem)
							) {
								activity.audioCacheService.setStatus(requestFile, CacheItem.CacheState.STOPPED);
								hasStateChanged = true;
							}
						}

						// Keep the cache state of the track being played in line with the player.
						if (playingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(requestFile, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(requestFile, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(requestFile, CacheItem.CacheState.PAUSED);
							}
							hasStateChanged = true;
						}
					}
				} else {
					// Without a bound audio service only the file checks run, with the same rules
					// as above.
					int arrayLength = activity.playlist.size();
					for (int i = 0; (i < arrayLength) && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String requestFile = item.url;
						if (activity.audioCacheService.hasEntry(requestFile)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(requestFile);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(requestFile, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(requestFile, true);
								} else {
									activity.audioCacheService.setStatus(requestFile, CacheItem.CacheState.NONE);
								}
							}
							hasStateChanged = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return hasStateChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasStateChanged = (Boolean) result;
			if (!isCancelled() && hasStateChanged && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up on each call. It is enabled only when the service is playing this
	 * playlist; otherwise every control shows the no-track state, the blink stops and the rows are
	 * redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {

			int progress;

			if ((audioService != null) && isPlayingPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());
					final String noTrackMsgString = getString(R.string.no_track);

					// The service's now-playing text replaces the title only when no title view is
					// cached, no status was set, or the status reads no_track, so a title set by a
					// broadcast is kept.
					if ((titleView == null) || (statusText == null) ||
						statusText.equals(noTrackMsgString)) {

						setTitleText(audioService.getNowPlayingText());
					}

					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTimeText(TimeFormat.format(progress));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second position updates while the service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek the service, and only while it plays this playlist;
				// changes made in code do not seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

				});

				updatePlayButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist JSON with the given age limit in milliseconds:
	 * 86,400,000 for one day, or 0 from onCreate while track info is shown. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.action.LOAD", null,
			this, Audio503990_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio503990_playlist.json");
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * request starts; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio503990.PlaylistManager.action.SAVE", null,
			this, Audio503990_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio503990_playlist.json");
		Audio503990_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows pause only when playing is true and the service plays this playlist, otherwise play;
	 * when both buttons exist, exactly one is visible.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL, and any other mode, resets the shuffle drawable with the inactive tint; SHUFFLE
	 * keeps the current drawable and applies the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
	 * both with the active tint; OFF and any other mode use the plain drawable with the inactive
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the bundle and the
	 * no_track comparisons still see the latest text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void stopBlink() {
		// Leaves the time visible, so a blink stopped mid-cycle does not keep it hidden; nothing
		// happens before currentTimeView has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False without a bound cache service or with a null or empty file name; otherwise checks
		// the file at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Keeps the service's playlist in line with the one shown, including the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist isSameAs the shown one, it is replaced without moving the
		// index. Otherwise it must isSamePlaylist with the new list, or the method returns and the
		// service is left untouched. The service's index is kept if it still points at the
		// service's current item; if not, that item is looked up in the new list, first as an item
		// and then by URL. Example: service index 4 no longer matches, the URL is found at 2, so
		// the new list's current index becomes 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (
						(currentIndex == -1) ||
						!AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())
					) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied into the new list before the service
				// receives it from position 0.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Redraws both mode icons from the current modes, as getShuffleMode and getRepeatMode resolve
	 * them.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isAutoRefreshEnabled() {
		return true;
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

}
