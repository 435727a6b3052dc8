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

import com.mivorio.dev542547.app943782.AudioService.PlaybackState;
import com.mivorio.dev542547.app943782.CacheItem.CacheState;
import com.mivorio.dev542547.app943782.Playlist.AdvanceReason;
import com.mivorio.dev542547.app943782.Playlist.PlaylistSource;
import com.mivorio.dev542547.app943782.Playlist.RepeatMode;
import com.mivorio.dev542547.app943782.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click handler and context
 * menu source for the PlaylistAdapter. refreshAdapter creates that adapter and passes this
 * activity for all three roles.
 */
public class Audio504013 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Sentinel for applyThemeColors meaning no palette swatch is known yet, so the accent comes
     * from the toolbar theme. onCreate passes it before onToolbarSwatchReady delivers a real
     * swatch.
     */
    private static final int NO_SWATCH = -1;
    /**
     * Request code for the system write-settings screen. It is kept apart from the sound request
     * codes 1 to 3, which double as runtime permission request codes, so onActivityResult and
     * onRequestPermissionsResult can tell the two flows apart.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION = 50;

    /**
     * Title resource used in share text when no track can be described. -1 means onCreate has not
     * resolved it yet; a value resolved earlier is not looked up again.
     */
    int fallbackTitleRes = -1;
    private static boolean autoStart = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504013_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base activity; it supplies the layout whose ids the rest of this class looks
     * up, such as the recycler, the seek bar and the music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: controls are inflated and wired, the list gets its
     * layout manager, saved state is restored, and only then is the playlist chosen. loadPlaylist
     * and refreshAdapter both need trackList and the restored flags, which is why the playlist
     * comes last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched here because onStart registers every receiver through
        // it and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504013_activity_title);
        // Inflates the transport bar into the stub. NO_ID lets the inflated root keep the id from
        // its own layout instead of taking one from the stub.
        ViewStub musicViewStub = findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            musicViewStub.setInflatedId(View.NO_ID);
            if (musicViewStub.inflate() == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields and looked up only while still null.
        // updatePlayPauseButtons uses the same lazy pattern, so either method may run first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        // Previous, next, shuffle and repeat are not cached. onClick tells them apart by view id,
        // so each must keep the id it is looked up by here.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The recycler is assumed to exist in the layout. It is dereferenced here and later by
        // playTrack and the receivers without further null checks.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 means the title has not been resolved yet.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getTitleRes(this);
        }

        // Local flag for whether a track info dialog counts as showing after recreation. It is
        // also set when a load was still running, so a bundle holding a GettingTrackInfo item
        // counts as showing even if the dialog itself was not up yet.
        boolean trackInfoShowing;
        // Every key read here is written under the same name by onSaveInstanceState, and renaming
        // one side alone loses that value. For a missing key the getters return null, false or 0.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown at once, so the title is filled before the service
            // reconnects and updateControls runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoShowing = false;
        }

        Intent intent = getIntent();
        // A recreated screen keeps the track already started.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is consumed once, by whichever
            // of onServiceConnected and refreshAdapter first finds both the playlist and the
            // service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on each creation. While it is true, onServiceConnected and refreshAdapter start
        // track 0 once and then clear it.
        playlistLoadPending = false;
        // While the playlist manager is idle, the screen decides here where its playlist comes
        // from. While the manager is busy, the pending result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio504013_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504013_track_types, R.array.Audio504013_track_files);
            // Expandable playlists go through the manager, and the result of the load request
            // arrives later as a manager broadcast. needRefreshAction keeps the refresh entry in
            // the options menu for these playlists.
            if (playlistExpandable) {
                // load the saved playlist; when a track info dialog is being restored accept any age
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoShowing ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once through refreshAdapter, so no manager broadcast is
                // involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built with the same file name, modes and default folder as in expandPlaylist.
                expander.saveFilename =  "Audio504013" + '/' + "playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.setFiles(this, R.array.Audio504013_track_files, R.array.Audio504013_track_titles,
                        R.array.Audio504013_track_descriptions, R.array.Audio504013_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.defaultFolder = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // With the manager busy, a fresh start recomputes the expandable flag, while a
            // recreated screen keeps the values restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504013_track_types, R.array.Audio504013_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress turns on the refresh progress. If the menu is not built
            // yet, showRefreshAction stores the request in startProgressWhenReady instead.
            if (Audio504013_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember the screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Colors the controls from the toolbar theme first; onToolbarSwatchReady repaints them
        // once a swatch is known.
        applyThemeColors(NO_SWATCH);
    }

    /**
     * Sets accentColor from the swatch, or from the toolbar theme when given NO_SWATCH, then
     * derives tintColor as the theme's inactive shade of that accent. Active controls get the
     * accent and the shuffle and repeat indicators get the tint. updateShuffleIcon and
     * updateRepeatIcon later switch an indicator to the accent for an enabled mode.
     */
    private void applyThemeColors(int swatch) {
        int theme;

        if (swatch == NO_SWATCH) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set. The accent then keeps its previous
            // value, which on the first call is the field default.
            if (theme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            accentColor = swatch;
        }
        // Tint starts equal to the accent so it still has a value when the theme lookup below
        // finds nothing.
        tintColor = accentColor;

        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), accentColor);
        }
        ImageView control = findViewById(R.id.play);
        if (control != null) control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        control = findViewById(R.id.pause);
        if (control != null) control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(accentColor);
        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(accentColor);
        control = findViewById(R.id.prev);
        if (control != null) control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        control = findViewById(R.id.next);
        if (control != null) control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        control = findViewById(R.id.indicator_shuffle);
        if (control != null) control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        control = findViewById(R.id.indicator_repeat);
        if (control != null) control.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatch) {
        // -1 means no status bar color came with the swatch. The transport bar background is then
        // left unchanged and only the control colors are reapplied.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatch);
    }

    /**
     * Builds the analytics event name; with these literals it is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Reads the player type, binds the audio service unless a binding exists or is pending,
     * registers the service, ringtone and playlist receivers, and refreshes the controls. Each
     * step is guarded, so a second onStart without an onStop does not repeat any of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // bindingRequested is set before bindService because the connection callback arrives
        // later. Without it, a quick second onStart would bind again while serviceBound is still
        // false.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindService(new Intent("com.mivorio.dev542547.app943782.audio.action.START", null,
                            this, AudioService.class).putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0),
                    audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so registration and unregistration stay paired.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev542547.app943782.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev542547.app943782.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev542547.app943782.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev542547.app943782.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev542547.app943782.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev542547.app943782.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)  {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // update the controls now since something may have changed while stopped
        updateControls();
    }

    /**
     * Runs only for manager-driven playlists when the screen returns from stopped, and re-reads
     * the manager's saved status. An EXPANDED status runs a new expansion, a SAVED status reloads
     * the file with a one-day age limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio504013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saves the list position on every pause so a later refreshAdapter can restore it.
     * retainedInstance is cleared here; onRetainCustomNonConfigurationInstance sets it again when
     * a configuration change keeps the instance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart set up: saves a manager-driven playlist, cancels the cache task,
     * unbinds, unregisters the three receivers, drops the cached title view and seek bar, and
     * hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding. savePlaylist replaces the
        // manager's current playlist, and expandPlaylist also uses that playlist as its seed.
        if (playlistExpandable && !Audio504013_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingRequested is reset together with the unbind so the next onStart binds again. A
        // binding still waiting to connect, or one whose service disconnected, is released too.
        if (bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes setTrackTitle and updateControls look them up again
        // after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running metadata load and drops the pending item and the service reference before
     * the base class finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll position is written only while
     * the info dialog shows and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

    // -- AsyncTask --------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache service's per-track entries with the files on storage and with what
         * the audio service is doing, off the main thread. doInBackground returns a Boolean that
         * tells onPostExecute whether the list must be redrawn. The activity field must be
         * assigned before execute, because both methods dereference it without a check.
         */
        Audio504013 activity;

        /**
         * Runs on the main thread, so the adapter is notified here rather than in doInBackground.
         * A cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                if (((Boolean)result).booleanValue() && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // make the cache states match the cache settings and the available files
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service, the loop also derives playing, streaming and paused
                // states. Without one, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    // isCurrent tells whether the service holds this screen's playlist. When it
                    // does not, current is the placeholder from AudioItem.none().
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    // Checking isCancelled in the loop condition lets cancel(true) from onStop end
                    // a long scan between two items.
                    for (int number = 0; number < count && !isCancelled(); number++) {
                        final AudioItem item = activity.playlist.getItem(number);
                        if (item == null) {
                            continue;
                        }
                        final String itemKey = item.url;
                        boolean found = item.matches(current);
                        if (activity.cacheService.hasEntry(itemKey)) {
                            CacheItem cacheitem = activity.cacheService.getItem(itemKey);
                            // A track flagged as downloaded loses the flag when storage is
                            // unavailable or its file is gone. A track in state DOWNLOADED without
                            // the flag gets the flag when the file exists, and is reset to NONE
                            // when it does not. Either change marks the list for redraw.
                            if (cacheitem.downloaded) {
                                if (!(cacheEnabled && activity.isCacheFileAvailable(cacheitem.fileName))) {
                                    activity.cacheService.setDownloaded(itemKey, false);
                                    refresh = true;
                                }
                            } else if (cacheitem.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCacheFileAvailable(cacheitem.fileName)) {
                                    activity.cacheService.setDownloaded(itemKey, true);
                                } else {
                                    activity.cacheService.setStatus(itemKey, CacheState.NONE);
                                }
                                refresh = true;
                            }
                            CacheState state = cacheitem.state;
                            // With auto download on, entries still QUEUED are handed back to the
                            // download queue, skipping live streams and items that cannot be
                            // cached. A PLAYING or STREAMING mark on a row that is not the
                            // service's current track of this playlist becomes STOPPED.
                            if (downloadEnabled && (state == CacheState.QUEUED)) {
                                // enqueue the queued download again
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.url);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrent || !found)) {
                                activity.cacheService.setStatus(itemKey, CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        // The service's current row takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // row as reconciled above.
                        if (isCurrent && found) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemKey, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemKey, CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemKey, CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // no playlist is playing so only the downloaded states are checked
                    int count = activity.playlist.size();
                    for (int number = 0; number < count && !isCancelled(); number++) {
                        final AudioItem item = activity.playlist.getItem(number);
                        if (item == null) {
                            continue;
                        }
                        final String itemKey = item.url;
                        if (activity.cacheService.hasEntry(itemKey)) {
                            CacheItem cacheitem = activity.cacheService.getItem(itemKey);
                            // Applies the same downloaded-flag rules as the branch above. Rows
                            // that need no change leave the redraw flag alone by way of continue.
                            if (cacheitem.downloaded) {
                                if (cacheEnabled && activity.isCacheFileAvailable(cacheitem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(itemKey, false);
                            } else {
                                if (cacheitem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCacheFileAvailable(cacheitem.fileName)) {
                                    activity.cacheService.setDownloaded(itemKey, true);
                                } else {
                                    activity.cacheService.setStatus(itemKey, CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(refresh);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Returns false for a null or empty name and whenever the cache service is not bound, because
     * the file path can only be resolved through that service.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // -- AudioService -----------------------------------------------------------------------------

    /**
     * Reference to the audio service.
     */
    private AudioService audioService;
    /**
     * Reference to the audio cache service.
     */
    private AudioCacheService cacheService;
    /**
     * If true then the cache service has been bound.
     */
    private boolean cacheBound;
    /**
     * Reference to an audio cache task. The task refreshes the list to match the current state
     * of the cache files.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Initiates playback of a new track.
     *
     * @param track track index.
     */
    private void playTrack(int track) {
        // Marks the track as current in the playlist even when the service is missing, then reads
        // the row through the adapter. Only with both a row and a service does it pass the
        // playlist to the service and start playback at position 0. Example: a tap on row 3 sets
        // the current index to 3 and sends the play action with TRACK_INDEX 3.
        if (playlist != null) playlist.setCurrentIndex(track);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        // The cast assumes the recycler's adapter is the PlaylistAdapter set by refreshAdapter.
        final PlaylistAdapter pAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
        AudioItem item = pAdapter != null ? pAdapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // set up the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setCacheEnabled(false);
            // start playing the selected track
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When not yet bound, binding with the same play intent lets onServiceConnected
            // refresh the controls. When already bound, the refresh happens here at once.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Negative row numbers are ignored. Any other number goes straight to playTrack, which itself
     * skips rows the adapter cannot supply.
     */
    @Override
    public final void onItemClick(int number) {
        if (number < 0) return;
        playTrack(number);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Service connection defines interactions with the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on each connection to the audio service. It stores the service, refreshes the
        // transport bar, restarts the blinking time when the service is paused on this playlist,
        // reconciles the two playlists, and then consumes any pending auto-play request. The order
        // matters because playTrack and updateControls both read audioService.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // set the bound flag so that it can be unbound later
            serviceBound = true;
            // update the transport controls
            updateControls();
            // When the service is paused on this playlist, the current time starts
            // blinking.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is seeded with this screen's
                // playlist so the play button has something to start.
                if (serviceList == null || serviceList.size() == 0) {
                    // service doesn't have a playlist yet so initialize it with the current one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setCacheEnabled(false);
                } else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance. Its current index and playback state then match what is
                    // playing, and the adapter is switched to that instance too.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        final PlaylistAdapter pAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
                        if (pAdapter != null) pAdapter.setPlaylist(serviceList);
                    }
                }
                // A requested track wins over a pending load. Either request is cleared after use,
                // so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
            // reset the shuffle/repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared. audioService keeps its reference and bindingRequested
        // stays set, so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Service connection defines interactions with the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Stores the cache service, then calls switchCache before mergeCache with this screen's
        // two cache file names.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // get a reference to the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // set the bound flag so that it can be unbound later
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio504013_cache.dat");
        }

        // A disconnect also drops the pending cache task handle.
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Pending cache task, cleared when the cache service disconnects.
     */
    private AudioTaskHandle pendingTask;

    // -- options menu -----------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // A named preference file that every screen asking for the same name shares. It holds the
        // REPEAT_MODE and PLAYLIST_MODE choices, while the list position lives in the per-activity
        // preferences from getPreferences.
        return getSharedPreferences("com.mivorio.dev542547.app943782.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the icon, and persists
     * the name with a synchronous commit so getRepeatMode returns the new mode at once. A
     * non-empty text is also shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeat, String text) {
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (playlist != null) playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * Sets the mode on the local playlist and reshuffles it for SHUFFLE, then does the same for
     * the service's playlist. It then redraws the icon and the rows and persists the name.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list, or when
            // hasSameOrder reports an order different from the local one.
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The shown rows follow the new order.
        if (trackList != null && trackList.getAdapter() != null) trackList.getAdapter().notifyDataSetChanged();
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) showToast(text);
    }

    private RepeatMode getRepeatMode() {
        // loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks here are reached only when getPrefs gives null. Example: a fresh install
        // yields OFF from the default, not from the playlist.
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        // Uses the same order for shuffle: the stored name, SEQUENTIAL by default, then the
        // playlist, then the service.
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // constant name, so only names written by setRepeatMode belong under this key.
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return null;
    }

    private ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The same holds for ShuffleMode: valueOf throws for any stored text that
            // setShuffleMode did not write as a constant name.
            return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListScroll() {
        // Scrolls to the row saved by saveListState, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as for an empty list, is saved as
            // 0. The playback state name and the current index are written alongside it when a
            // playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Builds the options menu each time it is created. The share entry is forced into the action
     * bar when enabled and removed otherwise, and the refresh entry is kept only while
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            // The refresh item is remembered for showRefreshAction, and a progress request that
            // arrived before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Without a refresh action the stored item is cleared, so later show and hide calls
            // leave the menu untouched.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload, not the platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries for the current shuffle and repeat modes each time the menu is
     * about to show. Modes changed through the transport buttons therefore appear in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF keeps the default item id; ALL_TRACKS and ONE_TRACK select their own
                // entries.
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for ids not handled here and for the shuffle entries, so the
        // superclass also sees those.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE,null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a loaded playlist; without one, the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                result = true;
                break;
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the current item's URL when it is shareable. Without a service
            // track it describes the playlist's current item. An empty result falls back to the
            // listening_to text with the app title.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackTitleRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh: {
                result = true;
                // The scroll position is saved before the list is rebuilt, so restoreListScroll in
                // refreshAdapter returns to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    // -- context menu -----------------------------------------------------------------------------

    /**
     * Indicates whether the current playlist is playing.
     *
     * @return true if the current playlist is playing, false if not.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares this screen's playlist with the service's through isSamePlaylist. The result is
        // false whenever either side is missing.
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int number) {
        // Rows outside the playlist get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(number)) {
            return;
        }
        final AudioItem item = playlist.getItem(number);
        if (item != null) {
            // Each entry uses the row number as its item id and a group number as its action, so
            // onContextItemSelected recovers both from the chosen item. The groups are 6 track
            // info, 1 ringtone, 2 notification, 3 alarm and 4 share.
            menu.setHeaderTitle(item.title);
            // group 6 shows the track info
            menu.add(6, number, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, the same check setAsSound makes before starting
        // the ringtone service.
        boolean showEntry = ringtoneAllowed && hasTelephony();
        if (showEntry) {
            menu.add(1, number, 0, R.string.audio_context_menu_ringtone);
        }
        showEntry = notificationAllowed;
        if (showEntry) {
            menu.add(2, number, 0, R.string.audio_context_menu_notification_sound);
        }
        showEntry = alarmAllowed;
        if (showEntry) {
            menu.add(3, number, 0, R.string.audio_context_menu_alarm_sound);
        }
        showEntry = shareAllowed;
        if (showEntry) {
            menu.add(4, number, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The row number comes back as the item id. -1 marks an entry that did not come from a
        // row, and the superclass handles it.
        final int number = item.getItemId();
        if (number == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
            case 1:
                // Sound entries first need permission to write system settings. If it is already
                // held, the storage permission step follows; otherwise the settings screen opens
                // first. In both steps the group number is kept as the request code.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, number);
                    } else {
                        requestWriteSettingsPermission(1, number);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, number);
                    } else {
                        requestWriteSettingsPermission(2, number);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, number);
                    } else {
                        requestWriteSettingsPermission(3, number);
                    }
                }
                break;
            case 6: // track info
                // Storing the item before showDialog lets onPrepareDialog for the progress dialog
                // start the matching metadata load.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(number);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_STREAM_INFO);
                    }
                }
                break;
            case 4:
                // Shares the row's description, falling back to the app title when it is empty. A
                // missing playlist or row shows an error toast instead of sharing.
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(number);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Downloads the track and plays it afterwards. A PLAY intent carrying the row,
                // player type, playlist id, manager prefix and title is wrapped in a PendingIntent
                // and handed to the cache service, together with a PendingIntent that reloads the
                // saved playlist file. Live streams and items that cannot be cached are skipped.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(number);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int id = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev542547.app943782.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", number);
                        audioIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_MANAGER_PREFIX", Audio504013_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev542547.app943782.extra.TITLE", title);
                        }
                        // the cache service starts playback when the download completes
                        intent = Audio504013_PlaylistManager.createLoadIntent(this, "Audio504013_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // platform treats PendingIntents with different request codes as distinct,
                        // so an earlier one with the same intent data is not reused.
                        audioIntent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intent, 0));
                        PendingIntent serviceIntent = PendingIntent.getService(this, id, audioIntent, 0);
                        if (serviceIntent != null) {
                            // A bound cache service gets the call directly. Otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with autoplay
                            // on.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url, false, true, serviceIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // queue for download
                // Queues the download without playback, skipping live streams and items that
                // cannot be cached. An unbound cache service is reached through a DOWNLOAD intent
                // with autoplay off.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(number);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one, the entry does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(number);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start the chosen row through playTrack.
                playTrack(number);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(number);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the chosen row is the service's current track
                // within this same playlist, so a row menu cannot pause or stop another track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(number)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(number)) {
                        audioService.startPosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Restarts a track from zero. For the service's current track it seeks to 0 and
                // resets the cached progress. For any other row it only resets that row's cached
                // progress, which needs a bound cache service. The list is redrawn only when
                // something changed.
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean updateList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(number)) {
                    audioService.startPosition = 0;
                    audioService.setCacheEnabled(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(number), 0);
                    }
                    updateList = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(number), 0);
                    updateList = true;
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete cache
                // Deletes the cached file through the bound service, or through a DELETE intent to
                // AudioCacheService when the service is not bound.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(number);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev542547.app943782.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, including those whose conditions failed, so the
        // superclass does not see them.
        return true;
    }

    /**
     * Checks the external storage permission before setting a track as a ringtone,
     * notification sound or alarm sound.
     */
    private void requestStoragePermissionThenSet(int soundType, int itemNum) {
        // save the request for later
        permissionRequestCode = soundType;
        // The sound type and row are stored in fields because the permission answer arrives
        // asynchronously; onRequestPermissionsResult reads the row back, and the sound type
        // doubles as the request code. Both return to -1 once the request completes or is refused.
        // Example: a ringtone request on row 4 stores 1 and 4.
        permissionTrackIndex = itemNum;
        // check whether permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            // permission previously granted so issue the request
            switch (soundType) {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm here and in
                // onRequestPermissionsResult, so the two switches must stay in step.
                case 1:
                    setAsSound(itemNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemNum, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // if a rationale needs to be shown do it before requesting the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                switch (arg1) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio504013.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
    }

    /**
     * Builds a two-button alert. Both buttons share one listener, which tells them apart by the
     * button constant it receives; dismissing by back or an outside touch goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {

        (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Continues a sound setting request once the storage permission request is resolved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the stored request. Codes 1 to 3 set the sound for the row kept in
        // permissionTrackIndex when the first result is granted, and any other code goes to the
        // superclass. The stored pair is cleared afterwards in every case. Example: code 2 granted
        // with index 4 sets row 4 as the notification sound.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Remembers the request, then explains why the settings screen is needed. OK opens the system
     * write-settings page for this package, and its return arrives in onActivityResult under
     * REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemNum) {
        // save the request for later
        permissionRequestCode = requestCode;
        permissionTrackIndex = itemNum;
        // Show an alert to request the permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        switch (arg1) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev542547.app943782"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for writing settings, so the permission is
        // treated as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // -- metadata tasks ---------------------------------------------------------------------------

    /**
     * Variables for tracking in-progress displays of stream information.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is saved with the bundle only while the dialog shows
     * and reset to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled or the
     * screen is destroyed, and each result callback clears it.
     */
    BackgroundLoader metadataTask;
    /**
     * Track whose information is being loaded. It is saved in the bundle, so a recreated screen
     * still treats an info request as showing.
     */
    AudioItem pendingItem;
    /**
     * Stream address compared by isNewMetadata. A live stream with this address skips the
     * Shoutcast request, and its dialog opens without stream details.
     */
    volatile String lastBadHtml;

    /**
     * Receives the Shoutcast loader's result, clears the request fields and shows the dialog. A
     * null result fails the instanceof test and is passed on as no stream information.
     */
    private class StreamInfoCallback implements ShoutcastInfoLoader.LoadListener {

        protected AudioItem songInfo;
        protected Audio504013 activity;

        /**
         * Creates a new stream information task callback.
         */
        protected StreamInfoCallback(final Audio504013 activity, final AudioItem songInfo) {
            this.activity = activity;
            this.songInfo = songInfo;
        }

        @Override
        public final void onLoaded(StreamInfo result) {
            activity.metadataTask = null;
            activity.pendingItem = null;
            StreamInfo info = null;
            if (result instanceof StreamInfo) {
                info = result;
            }
            activity.showTrackInfo(songInfo, info);
        }
    }

    /**
     * Receives the track metadata loader's result. The TrackInfo itself is not used, so the dialog
     * shows only the item's own title and description.
     */
    private class MetadataCallbackImpl implements MetadataCallback {

        protected AudioItem songInfo;
        protected Audio504013 activity;

        /**
         * Creates a new metadata task callback.
         */
        protected MetadataCallbackImpl(final Audio504013 activity, final AudioItem songInfo) {
            this.activity = activity;
            this.songInfo = songInfo;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.showTrackInfo(songInfo, null);
        }
    }

    /**
     * Shows the track information dialog using information obtained from the metadata task
     * and cleans up.
     *
     * @param item     the track.
     * @param info     stream information, or null if there is none.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the request state at once, then posts the dialog work to the handler, which is
        // bound to the thread that constructed this activity. The progress dialog is removed
        // first; stream details fill the title and status text, and artist, album and year are
        // emptied. Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
        // "Tune".
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_STREAM_INFO);
                    // StreamInfo.empty() is compared by reference. An info identical to it is
                    // treated like a missing one and leaves the stream section empty.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online for any nonzero streamStatus and offline
                        // for 0. It is followed by the current, peak and maximum listener counts
                        // and the bitrate, one per line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // dialog only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished track-info request before a helper refills the fields.
     */
    static void resetTrackInfo(Audio504013 owner) {
        // Clears the request fields so a helper can fill the trackInfo fields and show the dialog
        // without a stale loader reference.
        owner.metadataTask = null;
        owner.pendingItem = null;
    }

    /**
     * A new result starts at the top.
     */
    static void refreshTrackInfoView(Audio504013 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Hook before dialog 2 is shown. Helpers call it before or after filling the trackInfo
     * fields, so it must not touch them.
     */
    static void prepareTrackInfoDialog(Audio504013 owner) {
    }

    /**
     * Compares a stream address with the one whose stream information was last bad.
     *
     * @param url the stream address.
     * @return    true if it differs from the last bad one, false if it is the same or null.
     */
    private boolean isNewMetadata(final String url) {
        // Example: with lastBadHtml null, any non-null address counts as new.
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * Dialog identifier for the dialog with playlist track information.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog identifier for the progress dialog shown while the track information is loaded.
     */
    private static final int DIALOG_STREAM_INFO = 3;

    /**
     * Indicates whether the track info popup is displayed.
     */
    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs. Dialog 2 wraps the inflated info layout and clears
     * showingTrackInfo on OK or cancel; dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface arg0, final int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel (final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_STREAM_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running load and removes the dialog, so
                // the next showDialog builds and prepares a new one. Without a running load, the
                // cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_STREAM_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Each time a dialog is shown, this fills dialog 2 from the trackInfo fields or starts the
     * metadata load for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    String text = null;
                    View view = null;
                    // Each section below has a heading, a ruler line and a text view. A null or
                    // empty value hides all three, and a non-empty value shows them with its text.
                    final CharSequence noTitle = getString(R.string.track_has_no_title);

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = noTitle.toString();
                        }
                        textView.setText(text);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRuler = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (view != null) view.setVisibility(View.GONE);
                        if (artistRuler != null) artistRuler.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (artistRuler != null) artistRuler.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumRuler = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (view != null) view.setVisibility(View.GONE);
                        if (albumRuler != null) albumRuler.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (albumRuler != null) albumRuler.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearRuler = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (view != null) view.setVisibility(View.GONE);
                        if (yearRuler != null) yearRuler.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (yearRuler != null) yearRuler.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRuler = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (view != null) view.setVisibility(View.GONE);
                        if (shoutcastRuler != null) shoutcastRuler.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (shoutcastRuler != null) shoutcastRuler.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRuler = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (view != null) view.setVisibility(View.GONE);
                        if (descriptionRuler != null) descriptionRuler.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (descriptionRuler != null) descriptionRuler.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description exists.
                            // It is posted so it runs after the view has laid out its content.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            } break;
            // Dialog 3 starts the load for pendingItem. Live streams query Shoutcast through
            // Audio504013_MetadataRequestCallback, unless their address matches lastBadHtml, in
            // which case the dialog opens at once with empty stream info. Other tracks use the
            // asset loader or the URL loader through MetadataCallbackImpl.
            case DIALOG_STREAM_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewMetadata(item.url)) {
                            pendingItem = item;
                            ShoutcastInfoLoader metaTask = new ShoutcastInfoLoader(new Audio504013_MetadataRequestCallback(this, item));
                            metadataTask = metaTask;
                            metaTask.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final MetadataCallbackImpl callback = new MetadataCallbackImpl(this, item);
                        // Asset tracks are opened from the app's assets. An IOException clears the
                        // request and posts ReportFailureRunnable, which still shows the dialog
                        // with the item's own fields.
                        if (item.isAsset()) {
                            final AssetMetadataLoader metaTask = new AssetMetadataLoader(callback);
                            metadataTask = metaTask;
                            try {
                                String path = item.url;
                                // Asset paths are relative to the playlist's folder: folder "audio"
                                // and url "a.mp3" open "audio/a.mp3". Before the playlist arrives
                                // the url is used alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) path = folder + '/' + path;
                                metaTask.execute(getAssets().openFd(path));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ReportFailureRunnable(this, item));
                                }
                            }
                        } else {
                            final MetadataLoader metaTask = new MetadataLoader(callback);
                            metadataTask = metaTask;
                            metaTask.execute(item.url);
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is removed through the handler, so
                    // the removal runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new ClearPendingRunnable(this));
                    }
                }
            } break;
            default: break;
        }
    }

    /**
     * On return from the settings screen, a stored request continues with the storage permission
     * step when writing is now allowed; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // -- external sound ---------------------------------------------------------------------------

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. A phone type of NONE, as on
        // devices without a radio, hides the ringtone entry and blocks ringtone setting.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Broadcast receiver for broadcasts sent by the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev542547.app943782.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev542547.app943782.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setAsSound(final int itemNum, final int type) {
        // Checks in turn for mounted external storage, a playlist, a valid row, a non-live track
        // and, for ringtones only, telephony, showing a toast for the first check that fails.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type. Example: an alarm request on a recorded row 2 starts the service
        // with TYPE_ALARM.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemNum) ? playlist.getItem(itemNum) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int type) {
        // Callers pass only the three RingtoneManager types listed; any other value throws.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // -- utility ----------------------------------------------------------------------------------

    /**
     * Creates a description of a track.
     *
     * @param audioItem current track information. may be null.
     * @return the "listening to" text for the track.
     */
    private String describeTrack(final AudioItem audioItem) {
        // Builds the share text: the title, then whichever of album, artist and year are present,
        // comma-separated in parentheses, then the URL for shareable items. An item without a
        // title uses its URL alone, and the result is wrapped in the listening_to string. Example:
        // title "Song", album "A", no artist and year "1999" give "Song (A, 1999)".
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if (audioItem.isShareable()) {
                    if (desc.length() > 0) desc += " ";
                    desc += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) desc = audioItem.url;
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; a null view is ignored.
        if (v == null) return;
        final int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            // Play hands the current playlist to the service and starts the playlist's current
            // index, or 0 without a playlist, with player type 0.
            if (audioService != null) {
                // set up the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // start playing the current track
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev542547.app943782.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev542547.app943782.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local selection moves and the rows are redrawn, with a toast when no
            // playlist exists.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
             // The shuffle button toggles between its two modes. The repeat button cycles OFF,
             // ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast naming the new mode.
             if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                 setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
             } else {
                 setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
             }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it stores the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request, so a menu built later starts
     * without progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the cached field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Real values are shown only when the service plays this playlist. Otherwise
            // everything resets to 0:00 with the no_track title, and the current time stops blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service's text only when no title view is
                    // cached, no status text exists, or the status is the no_track placeholder.
                    // Another text already shown, such as an error message set by the receiver,
                    // stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means the position is unknown and is shown as 0:00; the
                    // duration follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater is posted for one second later, and it keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act on the bar. The service seeks only while it holds this
                // playlist, and the current time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Otherwise the bar is disabled and reset to 0:00 with the no_track title, the
            // blinking stops, and the rows are redrawn to match.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist file, accepting it only up to
        // maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.action.LOAD", null,
                this, Audio504013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504013_playlist.json");
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.action.SAVE", null,
                this, Audio504013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504013_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is sent, because the intent carries only the file name.
        Audio504013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible; pause shows only while playing and while the
        // service holds this playlist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only recolors the button with the accent and keeps its current drawable;
            // SEQUENTIAL resets the drawable and uses the muted tint.
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF share the repeat
            // drawable and differ only by accent versus tint color.
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, so each message replaces the text of that
            // same toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up once and cached; if it is missing, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, because the bundle saves it and
        // updateControls and the receiver compare it with the no_track text.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        // This needs currentTimeView already looked up. The view is made
        // visible so a stop in the hidden phase does not leave the time blank.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * serviceBound turns true in onServiceConnected. bindingRequested turns true when bindService
     * is called and false only in onStop after unbinding, so a pending or dropped binding is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which context menu entries appear and are checked again in
     * onContextItemSelected; all start as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking current time; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so posted work runs on the looper of the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * -1 means no sound request is waiting for a permission answer. Otherwise it holds the sound
     * type 1 to 3, and permissionTrackIndex holds the row.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * True when the playlist manager service owns the playlist rather than resources building it
     * directly. It controls loading, saving in onStop and the refresh action.
     */
    private boolean playlistExpandable;
    private boolean playlistLoadPending;
    private boolean retainedInstance;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Set when progress was requested before the refresh item existed. It is saved in the bundle
     * and applied in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. It is true for manager-driven playlists
     * and is saved in the bundle.
     */
    private boolean needRefreshAction;

    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * Toggles the current time display while blinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows the current time when blinkVisible is true and hides it otherwise, then
        // flips the flag, so the label alternates. stopBlinking makes the label visible again when
        // the blinking ends.
        @Override
        public final void run() {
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

    /**
     * Updates the seek bar progress every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position once per second and reschedules itself only while the service
        // plays, so the updates end on their own after a pause or stop. An unknown position of -1
        // is shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Receiver for incoming events from the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so playback started
            // elsewhere does not change this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                // this activity is not currently the one controlling playback.
                return;
            }

            if ("com.mivorio.dev542547.app943782.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.STATE");
                // valueOf throws for a state name that is not a PlaybackState constant, and for a
                // missing extra.
                PlaybackState playState = PlaybackState.valueOf(state);
                switch (playState) {
                    // Playing refreshes the whole bar and Paused starts the blinking time. Stopped
                    // resets the bar to 0:00 and blanks the title unless it is no_track, and
                    // Preparing shows the service's text with the pause button. Every state then
                    // redraws the rows.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev542547.app943782.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position update moves the seek bar and time only when updateControls has
                    // already found the seek bar; a missing extra counts as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev542547.app943782.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev542547.app943782.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A non-empty text is
                // blanked while the service is stopped and a real title is showing, matching the
                // Stopped case above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && (audioService.getState() == PlaybackState.Stopped) &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev542547.app943782.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev542547.app943782.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receiver for incoming events from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track when
     * the service is playing a playlist with the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while carrying over the service's current track. This
        // applies when isSameAs does not match the service list with the screen's playlist but
        // isSamePlaylist matches it with the new one. The index comes from the service list's
        // current index when that slot holds the playing item; otherwise the new list is searched
        // for the item, then for its URL. Example: the playing item found at 2 in the new list
        // makes 2 current.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign the new list to playlist before calling, so this comparison is
                // made against that new list. A service list of another playlist makes the method
                // return without any change.
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.isSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Whenever the service has a list, its playback state is copied into the new list
                // before the list is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Broadcast receiver for broadcasts sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the manager's answers. A loaded or expanded playlist replaces the screen's
            // playlist, a missing saved file starts an expansion, and among the errors only an
            // expansion error stops the refresh progress.
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed before the playlist field is replaced, so it compares the
                // service's list with the old playlist. It is also true when there is no service
                // or the service has no list.
                boolean same = audioService == null ||
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                // The saved modes are read before the switch and written onto the new list, so the
                // preferences override whatever modes the loaded file carried.
                RepeatMode savedRepeat = getRepeatMode();
                ShuffleMode savedShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio504013_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // additional playlist settings
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right after it is shown.
                    savePlaylist();
                    // A service that held the old playlist, or none, is given the new one
                    // outright.
                    if (same && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded so expand it from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as for a loaded playlist, without the extra save. The
                // refresh progress ends whether or not a playlist arrived.
                boolean same = audioService == null ||
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                RepeatMode savedRepeat = getRepeatMode();
                ShuffleMode savedShuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio504013_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // additional playlist settings
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // update the shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (same && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    // Saving and loading errors get no visible reaction.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // stop waiting for the expansion
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private void expandPlaylist() {
        // Starts the manager's expansion of the four resource arrays. A seed playlist with the
        // save file name, the current modes and the class-name folder is placed with the manager
        // before the EXPAND intent is sent, and the manager is asked to save the result. The
        // refresh progress runs until an EXPANDED or an expansion ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev542547.app943782.Audio504013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504013_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.saveFilename =  "Audio504013" + '/' + "playlist_3";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.defaultFolder = getClass().getName();
        Audio504013_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504013_track_files);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504013_track_titles);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504013_track_descriptions);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504013_track_types);
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.FILENAME", "Audio504013_playlist.json");
        intent.putExtra("com.mivorio.dev542547.app943782.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshAdapter() {
        // The first call creates the adapter with this activity as listener and context menu
        // source; later calls only switch its playlist. The saved scroll position is restored
        // afterwards in both cases.
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504013));
        } else {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            final PlaylistAdapter pAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
            if (pAdapter != null) pAdapter.setPlaylist(playlist);
        }
        restoreListScroll();
        // Auto-play waits for both the playlist and the service. If either is missing, nothing is
        // consumed, and onServiceConnected handles the request later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // check whether the service is already playing the current song
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only while the service is stopped, or is paused on a
                // different playlist. Otherwise the service continues what it has.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when the service kept playing what it had,
                // so the request is tried only once.
                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                // check whether the service is already playing the current song
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Without any request, nothing else changes and playlistLoadPending keeps its
                // value.
                return;
            }
            playlistLoadPending = false;

        }
    }

    /**
     * Posted when an asset cannot be opened; it still shows the info dialog, built from the item
     * alone.
     */
    private class ReportFailureRunnable implements Runnable {
        Audio504013 activity;
        AudioItem item;

        ReportFailureRunnable(final Audio504013 theActivity, final AudioItem theItem) {
            activity = theActivity;
            item = theItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; it removes that progress dialog.
     */
    private class ClearPendingRunnable implements Runnable {
        Audio504013 activity;

        ClearPendingRunnable(final Audio504013 theActivity) {
            activity = theActivity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_STREAM_INFO);
        }
    }

}
